/*
 * Seeds a Robolectric device with running processes, installed packages, traffic rows and one
 * ignore-list entry. It then drives SpeedBoostActivity through its scan, its selection and ignore
 * list, a normal boost and a strong boost. setUp runs before each test and fills the package
 * manager, the activity manager, traffic.db and the ignore list. startAndScan builds the activity
 * and waits until the loading layout is gone before any check. The helpers listed and row turn
 * scanned items and list positions into short strings and views. Each test is therefore a series
 * of user actions followed by checks on stopped packages, database rows, counters and the next
 * started activity.
 */
package com.belvilix.easynet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.AppBoostItem;
import com.belvilix.easynet.dao.DaoMaster;
import com.belvilix.easynet.database.DatabaseHelper;
import com.belvilix.easynet.database.IgnoreDao;
import com.belvilix.easynet.database.IgnoreRecord;
import com.belvilix.easynet.database.PackageNameRecord;
import com.belvilix.easynet.dialog.AccessibilityDialog;
import com.belvilix.easynet.domain.TrafficInfo;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.utils.BoostStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The running-app scan with its selection and ignore list, and the boost. */
@RunWith(RobolectricTestRunner.class)
public class SpeedBoostActivityTest {
    /**
     * Bytes in one mebibyte; the traffic amounts below are written as multiples of it.
     */
    private static final long MB = 1024 * 1024;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // running: three user apps with traffic (one of them ignored), a system app, and a user
        // app with no traffic record
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
        // Call order matters: each app's uid and pid come from the current list size. So chat gets
        // uid 10100 and pid 2000, game gets 10101 and 2001, and so on.
        addApp(procs, "com.example.chat", 8 * MB, false);
        addApp(procs, "com.example.game", 7 * MB, false);
        addApp(procs, "com.example.video", 6 * MB, false);
        addApp(procs, "com.example.sys", 9 * MB, true);
        addApp(procs, "com.example.quiet", -1, false);
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        am.setProcesses(procs);
        // Because game is ignored before any activity starts, every scan lists it unselected
        // (game-).
        ignore("com.example.game");
    }

    /**
     * Registers pkg as an installed package with its own uid, label and system flag. It adds a
     * running process under that uid and, unless traffic is negative, inserts a TrafficInfo row.
     * The label drops the first 12 characters, "com.example.", so com.example.chat is labelled
     * chat.
     */
    private void addApp(List<ActivityManager.RunningAppProcessInfo> procs, String pkg, long traffic, boolean system) {
        int uid = 10100 + procs.size();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = pkg.substring(12);
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ActivityManager.RunningAppProcessInfo proc =
                new ActivityManager.RunningAppProcessInfo(pkg, 2000 + procs.size(), new String[]{pkg});
        proc.uid = uid;
        procs.add(proc);
        if (traffic >= 0) {
            TrafficInfo info = new TrafficInfo();
            info.setPkgName(pkg);
            // The two comma-separated amounts sum to traffic. For chat (8 MB) the string is
            // "7340032,1048576".
            info.setHours((traffic - MB) + "," + MB);
            info.setDotNum(2);
            // A helper is opened and closed on each call, so every row is written and the database
            // released before the activity reads traffic.db.
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(app, "traffic.db", null);
            new DaoMaster(helper.getWritableDatabase()).newSession().getTrafficInfoDao().insert(info);
            helper.close();
        }
    }

    /**
     * Puts pkg on the ignore list through IgnoreDao, wrapping the name in a PackageNameRecord
     * inside an IgnoreRecord. It is called from setUp, before any activity exists.
     */
    private static void ignore(String pkg) {
        PackageNameRecord record = new PackageNameRecord();
        record.setPackagsname(pkg);
        IgnoreRecord ignore = new IgnoreRecord();
        ignore.setPackageinfo(record);
        new IgnoreDao().saveItem(ignore);
    }

    /**
     * Builds the activity from the given intent (null for a plain launch), then alternates 20 ms
     * of real sleep with idling the main looper, up to 200 times, until the loading layout is
     * gone. Sleeping in real time lets work that does not run on the main looper make progress
     * between idles. After about 4 s the assertion below fails instead of waiting forever.
     */
    private static SpeedBoostActivity startAndScan(Intent intent) throws InterruptedException {
        SpeedBoostActivity a = Robolectric.buildActivity(SpeedBoostActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && a.findViewById(R.id.loading_layout).getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, a.findViewById(R.id.loading_layout).getVisibility());
        return a;
    }

    /**
     * Each item is written as its package name without "com.example.", followed by + if selected
     * or - if not, for example "chat+ game- video+". trim removes the trailing space.
     */
    private static String listed(List<AppBoostItem> apps) {
        StringBuilder sb = new StringBuilder();
        for (AppBoostItem item : apps) {
            sb.append(item.packageName.substring(12)).append(item.selected ? "+ " : "- ");
        }
        return sb.toString().trim();
    }

    /** list positions: 0 the list header, 1 the section header, 2.. the apps */
    private static View row(SpeedBoostActivity a, int position) {
        // Asks the adapter for a fresh view at the position rather than a laid-out child, so any
        // row can be reached without measuring or scrolling.
        ListView list = (ListView) a.findViewById(R.id.power_consumption_list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void scanListsRunningUserAppsAndTheIgnoreListKeepsAppsUnselected() throws Exception {
        // Only chat, game and video are listed: sys carries FLAG_SYSTEM and quiet has no traffic
        // row. game is unselected because it is on the ignore list.
        SpeedBoostActivity a = startAndScan(null);
        assertEquals("chat+ game- video+", listed(a.allApps));

        // unticking an app puts it on the ignore list
        ((CheckBox) row(a, 2).findViewById(R.id.checkbox)).performClick();
        // Position 2 is the first app row, chat, which is now unselected as well.
        assertEquals("chat- game- video+", listed(a.allApps));

        // "+" opens the ignore list; a tap there removes the app
        a.findViewById(R.id.battery_saver_titleimg_add).performClick();
        // The ignore list is started for a result. The test later hands that result back itself
        // with receiveResult.
        Intent toList = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AppIgnoreListActivity.class.getName(), toList.getComponent().getClassName());
        AppIgnoreListActivity ignoreList = Robolectric.buildActivity(AppIgnoreListActivity.class, toList).setup().get();
        ListView list = (ListView) ignoreList.findViewById(R.id.ignore_list);
        // Two entries: game from setUp and chat, unticked above.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0); // game, the first ignored
        assertEquals(1, list.getAdapter().getCount());

        // back on the boost list the selection follows the ignore list
        shadowOf(a).receiveResult(toList, android.app.Activity.RESULT_OK, null);
        // chat stays unselected, and game is selected again once it has been removed from the
        // ignore list.
        assertEquals("chat- game+ video+", listed(a.allApps));
    }

    @Test
    public void normalBoostStopsTheSelectedAppsRecordsItAndOpensTheResult() throws Exception {
        SpeedBoostActivity a = startAndScan(null);
        ((CheckBox) row(a, 0).findViewById(R.id.fast_charge_box)).setChecked(true);
        // Taken before the boost so the stored last-boost time can be checked against it.
        long before = System.currentTimeMillis();

        a.findViewById(R.id.bt_Normal).performClick();
        // back while the apps are being stopped leaves the screen running
        for (int i = 0; i < 100 && !a.isCleaning; i++) {
            // Runs queued main-looper tasks one at a time, up to 100, until isCleaning turns true.
            // This makes sure back is pressed while apps are being stopped.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // Five seconds of looper time let the stopping and every step after it run to completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Only the selected apps, chat and video, were force-stopped; game, still ignored, was
        // not.
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        assertTrue(am.isPackageForceStopped("com.example.chat"));
        assertTrue(am.isPackageForceStopped("com.example.video"));
        assertFalse(am.isPackageForceStopped("com.example.game"));

        // Joins each history package row to its history record, ordered by insertion. This gives
        // one "type package" line per stopped app, and both lines carry type 41.
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT h.type, p.package_name FROM history_record h JOIN history_package p"
                        + " ON p.history_id = h._id ORDER BY p._id", null);
        List<String> history = new ArrayList<>();
        while (c.moveToNext()) {
            history.add(c.getInt(0) + " " + c.getString(1));
        }
        c.close();
        assertEquals(Arrays.asList("41 com.example.chat", "41 com.example.video"), history);

        // One boost is counted once in total and once for today.
        assertEquals(1, BoostStats.getCleanTimes(app));
        assertEquals(1, BoostStats.getTodayBoostTimes(app));
        assertTrue(BoostStats.getLastBoostTime(app) >= before);
        // The fast-charge box on the header row, ticked before the boost, ends up saved as
        // is_quick_charge_on = true.
        assertTrue(new PreferenceStore(app).getBoolean("is_quick_charge_on", false));

        // The result screen receives result_type 3 and apps = 2, the number of stopped packages,
        // and the boost screen finishes.
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(3, result.getIntExtra("result_type", 0));
        assertEquals(2, result.getIntExtra("apps", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPushedAppThatIsNoLongerInstalledIsLeftOutAndTheOthersStay() throws Exception {
        // Three packages are pushed, each with the value 3; deleted is never installed.
        HashMap<String, Long> pushed = new HashMap<>();
        for (String pkg : new String[]{"com.example.chat", "com.example.deleted", "com.example.video"}) {
            pushed.put(pkg, 3L);
            // Every pushed package gets an icon, so deleted differs from the others only in not
            // being installed.
            shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        }
        Intent push = new Intent(app, SpeedBoostActivity.class)
                .putExtra("PushToolsBar_type", 10).putExtra("PushToolsBar_data", pushed);
        List<String> listed = new ArrayList<>();
        for (AppBoostItem item : startAndScan(push).allApps) {
            listed.add(item.packageName);
        }
        // Sorted so the check does not depend on list order. game, although installed and running,
        // is absent because it is not in the pushed map.
        Collections.sort(listed);
        assertEquals(Arrays.asList("com.example.chat", "com.example.video"), listed);
    }

    @Test
    public void strongBoostAsksForTheAccessibilityServiceThenStopsAppsInTheirInfoScreens() throws Exception {
        SpeedBoostActivity a = startAndScan(null);
        a.findViewById(R.id.bt_Strong).performClick();

        // The strong boost first shows an AccessibilityDialog, whose open button starts the
        // accessibility settings for a result.
        AccessibilityDialog dialog = (AccessibilityDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_accessibility_open).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        assertEquals(1586, settings.requestCode);

        // the user turns the service on and comes back: the apps' info screens open one by one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.belvilix.easynet.service.PowerAccessibilityService");
        // Secure settings list the app's PowerAccessibilityService as enabled by the time this
        // result is delivered.
        shadowOf(a).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        // After the settings result, the next screen opened is video's app-details settings page,
        // even though chat comes before video in the scanned list.
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.video", info.getDataString());
    }
}
