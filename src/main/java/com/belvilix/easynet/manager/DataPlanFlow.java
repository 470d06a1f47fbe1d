/*
 * Tracks usage against a data plan: when a plan total above zero is stored, each call adds the
 * growth of the running byte total since the previous call to the stored used amount. The new
 * total and rx are always saved, and {plan total, used} is returned.
 */
package com.belvilix.easynet.manager;

public final class DataPlanFlow {
    public static Long[] getDataPlanFlow(PreferenceStore prefs, long currentRx, long currentTotal) {
        long totalFlow = -1;
        long useFlow = -1;
        if (prefs != null) {
            long lastTotal = prefs.getLong("last_total_data_flow", 0);
            totalFlow = prefs.getLong("total_data_flow", -1);
            useFlow = prefs.getLong("use_data_flow", -1);
            if (totalFlow > 0) {
                if (useFlow < 0) {
                    useFlow = 0;
                }
                // Example: saved last total 1000, current 1600 and used 200 give used 800.
                long diff = currentTotal - lastTotal;
                useFlow = useFlow + diff;
                if (prefs != null) {
                    prefs.setLong("use_data_flow", useFlow);
                }
            }
            prefs.setLong("last_total_data_flow", currentTotal);
            prefs.setLong("last_day_data_flow", currentRx);
        }
        return new Long[]{totalFlow, useFlow};
    }
}
