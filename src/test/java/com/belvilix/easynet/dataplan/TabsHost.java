package com.belvilix.easynet.dataplan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.belvilix.easynet.activity.MainActivity;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.manager.FirewallManager;
import com.belvilix.easynet.manager.TrafficRankManager;
import com.belvilix.easynet.manager.WifiConfigManager;
import com.belvilix.easynet.utils.LocaleUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Starts MainActivity, which hosts the three tab fragments, and reaches into it for the tests. */
final class TabsHost {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity main;

    TabsHost() {
        // Singletons keep the first test's context; every test starts them over on its own.
        for (Class<?> c : new Class<?>[]{DataUsageManager.class, FirewallManager.class,
                TrafficRankManager.class, LocaleUtils.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(WifiConfigManager.class, "instance", null);
    }

    WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Connection info of a network the device is connected to. */
    void connectedTo(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = controller.get();
        idle();
        return main;
    }

    void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        WifiConfigManager.getInstance(app).onDestroy();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not hosted");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of other threads lands there). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Forgets the screens started so far (the launch may open some of its own). */
    void drainStarted() {
        while (nextStarted(main) != null) {
        }
    }
}
