package com.belvilix.easynet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belvilix.easynet.R;
import com.belvilix.easynet.dataplan.ScreenLockFragment;

/**
 * Base of the lock screens (quick charging, screen-lock protect). They show over the keyguard as
 * three pages: an empty page to the left (sliding onto it unlocks and closes the screen), the
 * screen's own page in the middle, and the notifications (ScreenLockFragment) to the right.
 * The broadcast "com.belvilix.easynet.action_finish_lock_screen" (home key, incoming call, cover
 * closed) closes them.
 */
public abstract class BaseLockActivity extends BaseActivity {
    public static final String ACTION_FINISH_LOCK_SCREEN = "com.belvilix.easynet.action_finish_lock_screen";
    public static final int PAGE_UNLOCK = 0;
    public static final int PAGE_MAIN = 1;
    public static final int PAGE_NOTIFICATION = 2;

    protected ViewPager viewPager;
    protected ScreenLockFragment notificationFragment;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                finish();
            }
        }
    };

    /** The middle page. */
    protected abstract Fragment createMainFragment();

    /** Number of notifications, shown on the middle page's notification entry. */
    public abstract void setNotifiCount(int count);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lock);
        hideSystemUiBarFromView(getWindow().getDecorView());

        final Fragment mainFragment = createMainFragment();
        notificationFragment = new ScreenLockFragment();
        notificationFragment.init(getApplicationContext(), new ScreenLockFragment.BackListener() {
            @Override
            public void goBack() {
                viewPager.setCurrentItem(PAGE_MAIN);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.vp_lock);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == PAGE_MAIN) {
                    return mainFragment;
                }
                if (position == PAGE_NOTIFICATION) {
                    return notificationFragment;
                }
                return new UnlockFragment();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        viewPager.setCurrentItem(PAGE_MAIN, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position == PAGE_UNLOCK) {
                    // 1 on the middle page, 0 on the unlock page
                    onUnlockSlide(positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == PAGE_UNLOCK) {
                    if (!isFinishing()) {
                        finish();
                        onSlideFinishLock();
                    }
                } else if (position == PAGE_MAIN) {
                    onMainPageSelected();
                } else {
                    notificationFragment.refreshAD();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    onSlideStart();
                }
            }
        });

        IntentFilter filter = new IntentFilter(ACTION_FINISH_LOCK_SCREEN);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
        }
        // ScreenLockFragment leaves its receiver registered while the activity finishes.
        notificationFragment.cancelBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUiBarFromView(getWindow().getDecorView());
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the notifications; the lock page itself is left only by sliding.
        if (viewPager.getCurrentItem() == PAGE_NOTIFICATION) {
            viewPager.setCurrentItem(PAGE_MAIN);
        }
    }

    public void gotoNotification() {
        viewPager.setCurrentItem(PAGE_NOTIFICATION);
    }

    /** The page shown: PAGE_UNLOCK, PAGE_MAIN or PAGE_NOTIFICATION. */
    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    /** Hides the status and navigation bars (they come back for a while on a swipe from the edge). */
    public void hideSystemUiBarFromView(View view) {
        if (view != null) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * The user left the lock screen (slid it away, or opened something from it); the screen has
     * already been asked to finish.
     */
    public void onSlideFinishLock() {
    }

    /** Slide towards the unlock page: alpha goes from 1 (middle page) to 0 (unlock page). */
    protected void onUnlockSlide(float alpha) {
    }

    protected void onSlideStart() {
    }

    protected void onMainPageSelected() {
    }

    /** The empty page left of the lock page. */
    public static class UnlockFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }
}
