/*
 * Builds MainActivity once per test and drives it as a user would: swipes and taps on the tab
 * pager, the Wi-Fi icon, the side menu, the golden-ball ad, a second launch and the back key. The
 * choreographer is paused, so runFor steps the main looper in 16 ms frames and draws the window
 * after each one, letting animations such as the drawer slide advance. The tab indicator is read
 * by reflection from VriangleView's "state" field, and icons are compared by the resource id their
 * drawable was created from. The Wi-Fi icon is checked both after a click and after an EventBus
 * post.
 */
package com.belvilix.easynet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.eventbus.message.EventWifiStateChanged;
import com.belvilix.easynet.view.VriangleView;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The main screen's tabs, Wi-Fi switch, side menu, golden ball, back to leave, shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * A fresh screen for each test, built in setUp.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Animation frames run only as the clock moves (the screens' endless animations would
        // otherwise keep an idle looper busy).
        ShadowChoreographer.setPaused(true);
        // setup runs create, start, post-create, resume and visible, so the views exist and are
        // attached.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // 100 ms is seven 16 ms frames (t = 0, 16, …, 96), enough for the first layout.
        runFor(100);
    }

    /**
     * Runs the main looper frame by frame for the given time, drawing the window after each
     * frame as the display would (Robolectric draws nothing itself; the drawer slides in draws).
     */
    private void runFor(long ms) {
        // A canvas is made only once the decor has a width, that is after layout. It keeps that
        // first size.
        View decor = main.getWindow().getDecorView();
        Canvas canvas = null;
        for (long t = 0; t < ms; t += 16) {
            // Advances the looper clock by one frame, running what falls due, including the paused
            // choreographer's frame callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            if (canvas == null && decor.getWidth() > 0) {
                canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            }
            if (canvas != null) {
                decor.draw(canvas);
            }
        }
    }

    private float indicator() {
        // 0 is the home tab, 1 plan, 2 Wi-Fi list; during a swipe it lies between two of them.
        return (Float) ReflectionHelpers.getField(main.findViewById(R.id.vriangle_view), "state");
    }

    private int iconRes(int id) {
        // Identifies the icon by the resource it was loaded from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View v, int action, long down, long at, float x) {
        // One-pointer event at x, halfway down the view, with no meta state; it is recycled after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void tabsFollowSwipesAndTaps() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());

        // Swipe right-to-left over 70% of the width: home -> plan, the indicator moving along.
        int width = pager.getWidth();
        // A zero width would mean the pager was never laid out, and the swipe below would go
        // nowhere.
        assertTrue(width > 0);
        long down = SystemClock.uptimeMillis();
        // The finger lands at 90% of the width; ten moves of 7% every 20 ms bring it to 20% (0.9 −
        // 10 × 0.07).
        touch(pager, MotionEvent.ACTION_DOWN, down, down, width * 0.9f);
        for (int i = 1; i <= 10; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, down, down + i * 20, width * (0.9f - 0.07f * i));
        }
        float midSwipe = indicator();
        // Partway through, the indicator has moved off home without reaching the plan tab.
        assertTrue(midSwipe > 0.3f && midSwipe < 1f);
        // Lifting at 220 ms after 70% of travel settles the pager on the next page.
        touch(pager, MotionEvent.ACTION_UP, down, down + 220, width * 0.2f);
        assertEquals(1, pager.getCurrentItem());
        int selected = main.getResources().getColor(R.color.main_page_wifi_color1);
        assertEquals(selected, ((TextView) main.findViewById(R.id.txt_plan)).getCurrentTextColor());

        // Tapping a label jumps straight to its page and sets the indicator exactly, with no
        // looper time needed.
        main.findViewById(R.id.txt_wifilist).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2f, indicator(), 0f);
        main.findViewById(R.id.txt_home).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0f, indicator(), 0f);
        assertEquals(selected, ((TextView) main.findViewById(R.id.txt_home)).getCurrentTextColor());
    }

    @Test
    public void wifiIconTogglesWifiAndFollowsItsState() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi manager shadow reports Wi-Fi as on before any click.
        assertTrue(wifi.isWifiEnabled());
        assertEquals(R.drawable.wifi_on, iconRes(R.id.wifi_selecter));

        main.findViewById(R.id.wifi_selecter).performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.wifi_off, iconRes(R.id.wifi_selecter));

        // Only an event is posted; WifiManager is not touched, so the icon changes purely from the
        // event.
        EventBus.getDefault().post(new EventWifiStateChanged(WifiManager.WIFI_STATE_ENABLED));
        assertEquals(R.drawable.wifi_on, iconRes(R.id.wifi_selecter));
    }

    @Test
    public void sideMenuOpensAndClosesByBackOrItem() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        View menu = main.findViewById(R.id.left_drawer);
        main.findViewById(R.id.sideslip_menu).performClick();
        // 1000 ms is about 63 frames, enough for the drawer to finish opening.
        runFor(1000);
        assertTrue(drawer.isDrawerOpen(menu));

        // With the drawer open, back closes it and the screen stays.
        main.onBackPressed();
        runFor(1000);
        assertFalse(drawer.isDrawerOpen(menu));
        assertFalse(main.isFinishing());

        // A menu item closes the menu too; "Data plan" shows the plan tab.
        main.findViewById(R.id.sideslip_menu).performClick();
        runFor(1000);
        // "Data plan" item; besides closing the menu it switches the pager to tab 1.
        main.findViewById(R.id.close_item).performClick();
        runFor(1000);
        assertFalse(drawer.isDrawerOpen(menu));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void goldenBallShowsTheAd() {
        main.findViewById(R.id.goldenballs_ad).performClick();
        runFor(100);
        // The click opens a dialog, which the shadow records as the latest.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        TextView title = (TextView) ad.findViewById(R.id.nativeAdTitle);
        // A non-empty title shows the ad content was bound into the dialog.
        assertFalse(title.getText().toString().isEmpty());
    }

    @Test
    public void shortcutsAreInstalledOnce() {
        // A second launch; the broadcasts of both launches are counted together.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        int boost = 0;
        int signal = 0;
        // Robolectric keeps every broadcast the application sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                // The launcher broadcast carries the shortcut's launch intent in this extra.
                Intent target = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                String cls = target.getComponent().getClassName();
                if (BoostShortcutsActivity.class.getName().equals(cls)) {
                    boost++;
                } else if (SignalShortcutsActivity.class.getName().equals(cls)) {
                    signal++;
                }
            }
        }
        // Exactly one of each across two launches, so the second launch must send none.
        assertEquals(1, boost);
        assertEquals(1, signal);
    }

    // Last: the second back press posts System.exit, which this test never lets run.
    @Test
    public void twoBacksWithin2sLeave() {
        main.onBackPressed();
        // The first press only shows the hint toast.
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.quithint), ShadowToast.getTextOfLatestToast());
        // No looper time passes between the presses, so the second falls well within 2 s.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
