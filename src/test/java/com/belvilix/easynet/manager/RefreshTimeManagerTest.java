/*
 * Checks that recording a refresh makes the five-minute rule report no reload due. It also checks
 * that initRefreshTime leaves a stored time far enough back that the same rule reports a reload
 * due.
 */
package com.belvilix.easynet.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plan figures reload only more than five minutes after the last refresh. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTimeManagerTest {

    /** DataPlanFragment's rule. */
    private static boolean refreshDue(SharedPreferences prefs) {
        // 300000 ms is 5 × 60 × 1000. The comparison is strict, so exactly five minutes after a
        // refresh is still not due.
        return System.currentTimeMillis() - RefreshTimeManager.getLastRefreshTime(prefs) > 300000L;
    }

    @Test
    public void refreshBlocksFiveMinutesAndInitReleasesIt() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        RefreshTimeManager.setCurrentRefreshTime(prefs);
        assertFalse(refreshDue(prefs));

        RefreshTimeManager.initRefreshTime(prefs);
        assertTrue(refreshDue(prefs));
    }
}
