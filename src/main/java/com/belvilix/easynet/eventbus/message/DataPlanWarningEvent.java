package com.belvilix.easynet.eventbus.message;

/**
 * type 1: no data plan is set; type 2: the plan is used up to usedPercent. subplus is the data
 * over (or left of) the plan and todayFlow today's mobile data, in bytes.
 */
public class DataPlanWarningEvent {
    public int type;
    public int usedPercent;
    public long subplus;
    public long todayFlow;

    public DataPlanWarningEvent(int type, int usedPercent, long subplus, long todayFlow) {
        this.type = type;
        this.usedPercent = usedPercent;
        this.subplus = subplus;
        this.todayFlow = todayFlow;
    }
}
