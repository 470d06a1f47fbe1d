/*
 * Checks one step of DataPlanFlow.getDataPlanFlow, given the store, a day figure and a new
 * cumulative total. It returns the plan total and the used amount. When total_data_flow is stored,
 * usage grows by the new total minus last_total_data_flow; otherwise both results are -1. In both
 * cases the baseline becomes the new total.
 */
package com.belvilix.easynet.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One refresh step of the plan usage: it grows only under a plan; the baseline always moves. */
@RunWith(RobolectricTestRunner.class)
public class DataPlanFlowTest {
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void withPlanUsageGrowsByTrafficSinceLastBaseline() {
        prefs.setLong("total_data_flow", 5000);
        prefs.setLong("use_data_flow", 200);
        prefs.setLong("last_total_data_flow", 1000);

        // Used becomes 200 + (1500 - 1000) = 700, and it is written back; the plan total of 5000
        // comes back unchanged.
        Long[] result = DataPlanFlow.getDataPlanFlow(prefs, 300, 1500);

        assertEquals(5000L, (long) result[0]);
        assertEquals(700L, (long) result[1]);
        assertEquals(700L, prefs.getLong("use_data_flow", -1));
        assertEquals(1500L, prefs.getLong("last_total_data_flow", -1));

        // The next step counts only what came after the new baseline.
        assertEquals(800L, (long) DataPlanFlow.getDataPlanFlow(prefs, 300, 1600)[1]);
    }

    @Test
    public void withoutPlanUsageStaysUnsetButBaselineMoves() {
        prefs.setLong("last_total_data_flow", 1000);

        Long[] result = DataPlanFlow.getDataPlanFlow(prefs, 300, 1500);

        // With no plan total stored, both results are -1 and use_data_flow is left unset.
        assertEquals(-1L, (long) result[0]);
        assertEquals(-1L, (long) result[1]);
        assertEquals(1500L, prefs.getLong("last_total_data_flow", -1));
        // The day argument of 300 is stored as last_day_data_flow.
        assertEquals(300L, prefs.getLong("last_day_data_flow", -1));
    }
}
