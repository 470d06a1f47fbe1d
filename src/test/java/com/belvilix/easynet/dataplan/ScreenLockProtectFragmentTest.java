/*
 * Checks, under Robolectric, both layouts of ScreenLockProtectActivity, where the firewall state
 * is set before the activity is built through open(). After DataUsageManager.enableNMVPN, the
 * on-panel, a zero data figure and the menu icon show, and tapping the figure starts
 * FirewallAppListActivity in filter mode. Without that call only the off layout exists, and its
 * button starts the same list. Both paths finish the lock screen.
 */
package com.belvilix.easynet.dataplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.FirewallAppListActivity;
import com.belvilix.easynet.activity.ScreenLockProtectActivity;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.utils.QuickChargeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen-lock protect screen shows the firewall's panel when it is on, the offer to turn it on when off. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockProtectFragmentTest {

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs what the activity posted there, so the views are settled before any assertion.
     */
    private static ScreenLockProtectActivity open() {
        ScreenLockProtectActivity activity = Robolectric.buildActivity(ScreenLockProtectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firewallOnShowsTheProtectPanel() {
        Application app = RuntimeEnvironment.getApplication();
        // Enabled before open() so the activity finds the firewall on when it builds its views.
        DataUsageManager.getInstance(app).enableNMVPN();
        ScreenLockProtectActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_protect_on_info).getVisibility());
        // findViewById returns null here, not a hidden view: the off button is not in the
        // hierarchy at all while the firewall is on.
        assertNull(activity.findViewById(R.id.btn_protect_off_open));
        // No traffic has been counted in a fresh test, so the figure reads 0.0 followed by the
        // short kilobyte unit from resources.
        assertEquals("0.0" + app.getString(R.string.kilobyteShort),
                ((TextView) activity.findViewById(R.id.tv_protect_on_dataflow)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.font_icon_menu).getVisibility());

        // the data area opens the firewall's blocked apps and closes the lock screen
        activity.findViewById(R.id.tv_protect_on_dataflow).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.belvilix.easynet.activity.FirewallAppListActivity", next.getComponent().getClassName());
        // The default of -1 makes a missing mode extra fail the comparison instead of passing by
        // chance.
        assertEquals(FirewallAppListActivity.MODE_FILTER, next.getIntExtra(FirewallAppListActivity.EXTRA_MODE, -1));
        assertTrue(activity.isFinishing());
        // Closing the lock screen also clears the showing flag kept by QuickChargeUtils.
        assertFalse(QuickChargeUtils.isScreenLockShowing(app));
    }

    @Test
    public void firewallOffOffersToTurnItOn() {
        ScreenLockProtectActivity activity = open();

        // With the firewall off the on-panel is absent from the layout, so the lookup gives null.
        assertNull(activity.findViewById(R.id.ll_protect_on_info));
        TextView appCount = (TextView) activity.findViewById(R.id.tv_protect_off_appcount);
        // Only the leading count and word are checked; the rest of the text may vary.
        assertTrue(appCount.getText().toString().startsWith("0 apps"));
        activity.findViewById(R.id.btn_protect_off_open).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.belvilix.easynet.activity.FirewallAppListActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
