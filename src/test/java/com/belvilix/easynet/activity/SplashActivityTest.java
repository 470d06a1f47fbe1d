/*
 * Times SplashActivity's hand-off to the next screen in virtual time under Robolectric. Each timed
 * test records the uptime before building the activity. It then idles the main looper up to fixed
 * offsets from that moment, checking that nothing has started just before a deadline and that the
 * expected activity starts just after it. setUp marks the what's-new intro as already shown. The
 * tests then vary only whether one extra package is installed and whether a JumpTag extra is
 * present.
 */
package com.belvilix.easynet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launch screen moves on after 400 ms, or after the splash ad's 3 s countdown. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Not a first-day launch with the smart-lock intro pending.
        new PreferenceStore(app).setBoolean("is_whats_new_show", true);
    }

    /** Runs the main looper, in frame-sized steps, up to the given time after the launch started. */
    private static void idleUntil(long launchedAt, long ms) {
        // Steps are at most 16 ms, so delayed messages and frame callbacks fire close to their due
        // times. For example, launchedAt + 399 reached from 10 ms after launch means 24 steps of
        // 16 ms and then one of 5 ms.
        long left;
        while ((left = launchedAt + ms - SystemClock.uptimeMillis()) > 0) {
            ShadowLooper.idleMainLooper(Math.min(left, 16), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call returns a newer start
     * or null.
     */
    private static Intent next(Object activity) {
        return shadowOf((android.app.Activity) activity).getNextStartedActivity();
    }

    @Test
    public void withoutFacebookAppMainOpensAfter400ms() {
        // Read before building the activity so that setup time counts towards the 400 ms.
        long launchedAt = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(launchedAt, 399);
        // Nothing has started at 399 ms.
        assertNull(next(splash));

        idleUntil(launchedAt, 400);
        Intent main = next(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("openSmartLock", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withFacebookAppTheAdShowsAndItsCountdownEndsIn3s() {
        // With this package installed, the splash shows its ad layout instead of moving on at 400
        // ms.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        // Animation frames run only as the clock moves, so the countdown takes its 3 s.
        ShadowChoreographer.setPaused(true);

        long launchedAt = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A single idle runs what setup posted, so the ad views are filled in before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.nativeAdContainer).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_skip_root).getVisibility());
        // The ad title has text, so the ad content was bound to the views.
        assertFalse(((TextView) splash.findViewById(R.id.nativeAdTitle)).getText().toString().isEmpty());

        // Nothing is started at 2.9 s, well past the plain 400 ms. MainActivity has started by 3.3
        // s, after the 3 s countdown.
        idleUntil(launchedAt, 2900);
        assertNull(next(splash));
        idleUntil(launchedAt, 3300);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void networkProtectJumpOpensTheSpeedTest() {
        // The networkProtect jump tag sends the launch to CheckAllActivity, with checkTag 1 and
        // start 1, instead of MainActivity.
        Intent launch = new Intent(app, SplashActivity.class).putExtra("JumpTag", "networkProtect");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

        Intent speed = next(splash);
        assertEquals(CheckAllActivity.class.getName(), speed.getComponent().getClassName());
        assertEquals(1, speed.getIntExtra("checkTag", -1));
        assertEquals(1, speed.getIntExtra("start", 0));
    }
}
