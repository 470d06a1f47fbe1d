/*
 * Exercises the charging flow of WifiRemoteService. Each test creates the service with a
 * first-launch time two minutes in the past and the screen off, then sends sticky battery
 * broadcasts and checks what gets started or notified. With quick charge on, a plug-in starts
 * QuickChargingActivity once. With it off, notification 90099 offers it at most once a day. With
 * the screen on and the launcher in front, BoostChargingNoteActivity opens, and its button turns
 * quick charge on and records that the note was shown. tearDown destroys the service so its
 * receivers do not outlive the test.
 */
package com.belvilix.easynet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.BoostChargingNoteActivity;
import com.belvilix.easynet.activity.QuickChargingActivity;
import com.belvilix.easynet.service.WifiRemoteService;
import com.belvilix.easynet.utils.QuickChargeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plugging in a charger opens the quick-charging screen, or offers it, by BatteryChargeManager's rules. */
@RunWith(RobolectricTestRunner.class)
public class BatteryChargeManagerTest {
    private Application app;
    private ServiceController<WifiRemoteService> service;
    private PreferenceStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Preferences written through the same store the app reads, used for the first-launch time
        // and the note flag.
        store = new PreferenceStore(app);
        // installed two minutes ago: the offers wait one minute after the first start
        store.setLong("first_launch_time", System.currentTimeMillis() - 2 * 60 * 1000L);
        // Screen off by default; the launcher test turns it on to reach the note path.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        service = Robolectric.buildService(WifiRemoteService.class).create();
        // Clears anything started while the service was created, so each getNextStartedActivity
        // sees only what the battery broadcasts cause.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED with the given status at level 40 of scale 100. It
     * idles the main looper so the service's receiver has handled it before the caller checks.
     */
    private void battery(int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, 40);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plugInWithQuickChargeOnOpensTheChargingScreenOnce() {
        QuickChargeUtils.setQuickChargeOn(app, true);

        battery(BatteryManager.BATTERY_STATUS_CHARGING);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickChargingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(QuickChargeUtils.isQuickChargeShowing(app));
        // The service keeps the charging state it derived from the broadcast.
        assertTrue(service.get().isCharging());
        // a level change while still charging is no new plug-in
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        // Null because the status stayed charging, so no second start followed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void plugInWithQuickChargeOffOffersItInANotificationOnceADay() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The offer is posted under the fixed id 90099.
        Notification offer = shadowOf(manager).getNotification(90099);
        assertNotNull(offer);
        Intent tap = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(QuickChargingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("from", 0));
        // Only the notification is posted; the charging screen is not started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // unplugging and plugging in again the same day offers nothing new
        manager.cancelAll();
        // Discharging then charging is a new plug-in. The day's offer was already made, though, so
        // nothing is posted after cancelAll emptied the manager.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertNull(shadowOf(manager).getNotification(90099));
    }

    @Test
    public void plugInOverTheLauncherShowsTheNoteWhoseButtonTurnsQuickChargeOn() {
        // Screen on, which together with the launcher in front leads to the note instead of the
        // charging screen.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "Home";
        // Registers a home activity so the launcher package can be resolved from the HOME intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        // the launcher is the app in front (usage access is granted)
        UsageEvents.Event event = new UsageEvents.Event(UsageEvents.Event.MOVE_TO_FOREGROUND, System.currentTimeMillis());
        event.mPackage = "com.example.launcher";
        // A move-to-foreground event in usage stats makes the launcher the app in front.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(event);

        battery(BatteryManager.BATTERY_STATUS_CHARGING);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BoostChargingNoteActivity.class.getName(), started.getComponent().getClassName());
        // The note is built from the started intent so it runs with the same extras.
        BoostChargingNoteActivity note = Robolectric.buildActivity(BoostChargingNoteActivity.class, started).setup().get();
        note.findViewById(R.id.btn_charging_note_enable).performClick();
        assertTrue(QuickChargeUtils.isQuickChargeOn(app));
        assertTrue(note.isFinishing());
        // the note is shown once
        assertTrue(store.getBoolean("is_charging_note_shown", false));
    }
}
