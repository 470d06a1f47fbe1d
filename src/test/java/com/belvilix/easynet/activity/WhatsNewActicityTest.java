/*
 * Follows a first-day launch across three activities, each built from the intent the previous one
 * started. The chain is SplashActivity, then MainActivity with openSmartLock set, then
 * WhatsNewActicity, whose button saves is_quick_charge_on and finishes the screen. A final splash
 * launch checks that openSmartLock is no longer requested.
 */
package com.belvilix.easynet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A first-day launch opens the smart-lock intro, whose button turns smart lock on. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewActicityTest {

    /**
     * Builds a splash screen, idles 400 ms of looper time and returns the activity it started, or
     * null if none was started.
     */
    private static Intent launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstDayLaunchOpensWhatsNewAndItsButtonTurnsSmartLockOn() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore prefs = new PreferenceStore(app);
        // An install time of now makes this a first-day launch.
        prefs.setLong("inStall_time", System.currentTimeMillis());

        Intent mainIntent = launchSplash();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertTrue(mainIntent.getBooleanExtra("openSmartLock", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        Intent whatsNewIntent = null;
        // Drains every activity MainActivity started and keeps the last one aimed at
        // WhatsNewActicity, skipping any other starts.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (WhatsNewActicity.class.getName().equals(i.getComponent().getClassName())) {
                whatsNewIntent = i;
            }
        }
        assertNotNull(whatsNewIntent);

        WhatsNewActicity whatsNew = Robolectric.buildActivity(WhatsNewActicity.class, whatsNewIntent).setup().get();
        // The button writes is_quick_charge_on to the same preferences that prefs reads.
        whatsNew.findViewById(R.id.btn_open_smart_lock).performClick();
        assertTrue(prefs.getBoolean("is_quick_charge_on", false));
        assertTrue(whatsNew.isFinishing());

        // The intro is shown once: the next launch no longer asks for it.
        assertFalse(launchSplash().getBooleanExtra("openSmartLock", false));
    }
}
