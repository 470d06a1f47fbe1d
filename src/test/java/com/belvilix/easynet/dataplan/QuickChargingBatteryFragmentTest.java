/*
 * Builds QuickChargingActivity with quick charge switched on and feeds it sticky battery
 * broadcasts, first charging on USB and then unplugged. It checks the percent, time, voltage and
 * temperature the fragment shows. It then disables quick charge through the menu popup and its
 * confirm dialog. Each broadcast is followed by idling the main looper so the receiver runs before
 * views are read.
 */
package com.belvilix.easynet.dataplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.QuickChargingActivity;
import com.belvilix.easynet.utils.QuickChargeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The quick-charging screen's battery details and its menu's disable. */
@RunWith(RobolectricTestRunner.class)
public class QuickChargingBatteryFragmentTest {

    /**
     * Level 40 of scale 100 is 40%; voltage 4200 mV shows as 4.2V, and temperature 315, in tenths
     * of a degree, shows as 31°C.
     */
    private static void battery(Application app, int status, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, 40);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 4200);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
        // The broadcast is sticky, so a receiver registered later still gets the last state.
        app.sendStickyBroadcast(intent);
    }

    private static String text(QuickChargingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPercentTimeToFullVoltageTemperatureAndTurnsQuickChargeOff() {
        // US locale so the voltage uses a decimal point, as in 4.2V.
        Locale.setDefault(Locale.US);
        Application app = RuntimeEnvironment.getApplication();
        // Quick charge is on before the screen is built, and disabling it at the end must hide the
        // menu icon.
        QuickChargeUtils.setQuickChargeOn(app, true);
        QuickChargingActivity activity = Robolectric.buildActivity(QuickChargingActivity.class).setup().get();
        // A device delivers the sticky battery state after the screen is built; Robolectric
        // would deliver it inside registerReceiver, before the fragment's views exist.
        battery(app, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        shadowOf(Looper.getMainLooper()).idle();

        // While charging on USB, the fragment shows the time to full.
        assertEquals("40%", text(activity, R.id.tv_battery_percent));
        assertEquals(app.getString(R.string.charging_time_consuming), text(activity, R.id.full_charged_text));
        // 60% left on USB at 3 minutes a percent: 3 h 00 min
        assertEquals("03", text(activity, R.id.text_full_charged_hour));
        assertEquals("00", text(activity, R.id.text_full_charged_minute));
        assertEquals("4.2V", text(activity, R.id.voltage_text));
        assertEquals("31°C", text(activity, R.id.temperature_text));

        // unplugged: the time the battery lasts, 40% at 9.6 minutes a percent: 6 h 24 min
        battery(app, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Unplugged, the label switches to remaining battery time.
        assertEquals(app.getString(R.string.battery_time_remaining), text(activity, R.id.full_charged_text));
        assertEquals("06", text(activity, R.id.text_full_charged_hour));
        assertEquals("24", text(activity, R.id.text_full_charged_minute));

        View menu = activity.findViewById(R.id.font_icon_menu);
        // Menu, then Disable in the popup, then OK in the confirm dialog turns quick charge off
        // and hides the menu icon.
        menu.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_disable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disable_ok).performClick();
        assertFalse(QuickChargeUtils.isQuickChargeOn(app));
        assertEquals(View.GONE, menu.getVisibility());
    }
}
