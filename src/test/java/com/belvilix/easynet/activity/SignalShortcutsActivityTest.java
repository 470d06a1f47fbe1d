/*
 * Drives SignalShortcutsActivity under Robolectric on a simulated Wi-Fi connection. It moves the
 * main looper forward by fixed amounts of virtual time and checks what the screen shows at each
 * point. The first test follows one boost from launch, to the gain being shown and stored, to a
 * tap that finishes the screen. The second test hands the running activity a new intent mid-boost
 * and checks that a result still follows in the same instance.
 */
package com.belvilix.easynet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.belvilix.easynet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;

/** The signal boost shortcut, from the home-screen shortcut's intent to its result. */
@RunWith(RobolectricTestRunner.class)
public class SignalShortcutsActivityTest {

    @Test
    public void ringsThenTheSignalGainIsShownAndStored() {
        Application app = RuntimeEnvironment.getApplication();
        // A network connected at -70 dBm is set on the shadow Wi-Fi manager before the activity is
        // built, so the activity can read it during setup. The BSSID set here is the one later
        // expected in the preferences.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("aa:bb:cc:00:00:02");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-70);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // The launch intent carries is_scale set to true and names the activity directly, so no
        // launcher resolution is involved.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("is_scale", true)
                .setClassName(app, SignalShortcutsActivity.class.getName());
        SignalShortcutsActivity a = Robolectric.buildActivity(SignalShortcutsActivity.class, shortcut).setup().get();
        // One second in, the result panel is still invisible, meaning the boost is still running.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ll_result).getVisibility());

        // Eight seconds after launch in total (1 s + 7 s), the result panel is showing and the
        // boost animation layout has been removed from layout.
        ShadowLooper.idleMainLooper(7000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_result).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fl_boost_anim).getVisibility());
        // -70 dBm is 60 %, raised by (95 - 60) / 3 = 11 %.
        assertEquals(app.getString(R.string.has_been_improve), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Signal improved by 11%", ((TextView) a.findViewById(R.id.tv_content)).getText().toString());
        // The activity stores the network's BSSID and the gain in the wifiAcceleration preferences
        // file. Using -1 and null as defaults makes a missing key fail these checks.
        SharedPreferences prefs = app.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
        assertEquals("aa:bb:cc:00:00:02", prefs.getString("KEY_BSSID", null));
        assertEquals(11, prefs.getInt("improve", -1));

        // The ad came, so the result stays until a tap.
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        // At 14 s after launch the activity has still not finished on its own.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.fl_root).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void launchedAgainWhileBoostingStartsTheBoostAnew() {
        Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("is_scale", true)
                .setClassName(RuntimeEnvironment.getApplication(), SignalShortcutsActivity.class.getName());
        // The controller is kept instead of only the activity, so this same instance can be
        // paused, given a new intent and resumed.
        ActivityController<SignalShortcutsActivity> controller =
                Robolectric.buildActivity(SignalShortcutsActivity.class, shortcut).setup();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // The relaunch happens 3 s in. Pause, new intent, then resume is the order the framework
        // uses when a running activity receives a new intent.
        controller.pause().newIntent(shortcut).resume();

        // 7.5 s after the first launch, 4.5 s into the new boost
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.ll_result).getVisibility());
        // Three seconds later, 7.5 s into the relaunched boost, the result panel is shown.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ll_result).getVisibility());
    }
}
