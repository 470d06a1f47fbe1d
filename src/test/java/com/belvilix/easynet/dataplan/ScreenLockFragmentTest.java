/*
 * Builds ScreenLockProtectActivity and checks its notification page twice: once without listener
 * access, and once with NotificationMonitorService enabled and holding shadow notifications. The
 * page is expected to list the service's notifications and to rebuild when
 * ACTION_LIST_NOTIFICATION is broadcast after the set changes. It must also hide an app's
 * notifications once that app is picked in the filter dialog. The main looper is idled after each
 * step so the activity's receivers and posted work run before views are read.
 */
package com.belvilix.easynet.dataplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.ScreenLockProtectActivity;
import com.belvilix.easynet.beans.NotificationItem;
import com.belvilix.easynet.service.NotificationMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The lock screen's notification page, from NotificationMonitorService, with its filter. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses channel "chat", and the text is the title plus " text".
     */
    private Notification notification(String title) {
        return new Notification.Builder(app, "chat").setContentTitle(title).setContentText(title + " text").build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each title is followed by ';', so contains checks such as "Hi;" match whole title ends; null
     * items are skipped.
     */
    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) {
                sb.append(((NotificationItem) item).getNotificationTitle()).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void withoutAccessAsksForTheListenerPermission() {
        ScreenLockProtectActivity activity = Robolectric.buildActivity(ScreenLockProtectActivity.class).setup().get();
        idle();

        // With no access, the asking item is shown and the count reads 1; clicking the item opens
        // the listener settings for result.
        View ask = activity.findViewById(R.id.ll_item_notifi);
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_notification_count)).getText().toString());
        ask.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void listsTheServiceNotificationsRebuildsOnChangeAndFilters() throws Exception {
        // Grants listener access by naming the service's component in the secure setting for
        // enabled notification listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationMonitorService.class.getName());
        // Chat is installed with a label so it can be found as Chat in the filter list below.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = "com.example.chat";
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        ServiceController<NotificationMonitorService> service = Robolectric.buildService(NotificationMonitorService.class).create();
        // The key returned for the mail notification below is kept so it can be cancelled later.
        shadowOf(service.get()).addActiveNotification("com.example.chat", 1, notification("Hi"));
        // a styled title, no text and a large icon
        String mail = shadowOf(service.get()).addActiveNotification("com.example.mail", 2, new Notification.Builder(app, "mail")
                .setContentTitle(Html.fromHtml("<b>Mail</b>")).setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build());

        ScreenLockProtectActivity activity = Robolectric.buildActivity(ScreenLockProtectActivity.class).setup().get();
        idle();
        // Switches to the notification page, then idles so the list can fill.
        activity.gotoNotification();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.lv_notification);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_item_notifi).getVisibility());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_notification_count)).getText().toString());
        assertTrue(titles(list).contains("Hi;") && titles(list).contains("Mail;"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Mail was built without text, so its content must be the empty string.
            if (item != null && "Mail".equals(((NotificationItem) item).getNotificationTitle())) {
                assertEquals("", ((NotificationItem) item).getNotificationContent());
            }
        }

        // a notification gone and a new one: the list is rebuilt
        service.get().cancelNotification(mail);
        shadowOf(service.get()).addActiveNotification("com.example.chat", 3, notification("Again"));
        // After the set changes, broadcasting ACTION_LIST_NOTIFICATION is expected to rebuild the
        // list: Again appears and Mail is gone.
        activity.sendBroadcast(new Intent(NotificationMonitorService.ACTION_LIST_NOTIFICATION));
        idle();
        assertTrue(titles(list).contains("Again;") && !titles(list).contains("Mail;"));

        // the filter hides the chat app's notifications
        Dialog filter = null;
        // Up to 250 tries 20 ms apart, about five seconds, clicking the filter icon until a dialog
        // is shown.
        for (int i = 0; i < 250 && filter == null; i++) {
            activity.findViewById(R.id.font_icon_filter).performClick();
            filter = ShadowDialog.getLatestDialog();
            Thread.sleep(20);
        }
        ListView apps = (ListView) filter.findViewById(R.id.lv_filter_apps);
        // Picks every entry labelled Chat, reading the items as AppInfo.
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if ("Chat".equals(((com.belvilix.easynet.beans.AppInfo) apps.getAdapter().getItem(i)).label)) {
                apps.performItemClick(null, i, i);
            }
        }
        // Done applies the filter; every listed notification came from the chat app, so the list
        // is empty and the count hidden.
        filter.findViewById(R.id.btn_filter_done).performClick();
        idle();
        assertEquals("", titles(list));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_notification_count).getVisibility());
        service.destroy();
    }
}
