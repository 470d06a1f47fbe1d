/*
 * Runs a floating shortcut screen that loops a three-ring pulse animation for about 6.5 seconds,
 * then reads the current Wi-Fi signal, shows one of three result messages and swaps the animation
 * for a result panel with an ad. onResume starts the cycle once, guarded by boostStarted.
 * startRingAnimations chains the three rings through handler delays, and the third ring's end
 * listener schedules the next cycle. onBoostSuccess clears boostStarted, which ends the loop and
 * plays the exit animation. onNewIntent cancels everything and resets the views so the following
 * onResume starts a fresh cycle, while adShown decides how the screen closes.
 */
package com.belvilix.easynet.activity;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.manager.WifiHelper;
import com.belvilix.easynet.utils.AdConfigHelper;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.PercentLevelUtils;
import com.belvilix.easynet.view.HookView;

import java.lang.ref.WeakReference;

public class SignalShortcutsActivity extends BaseActivity {

    View rootView;
    View boostAnimView;
    View ring1View;
    View ring2View;
    View ring3View;
    View signalCircleView;
    View resultView;
    /**
     * Read from the "is_scale" extra, defaulting to true; it chooses between scale and fade ring
     * animations and changes the cycle's delays.
     */
    boolean scaleEnabled = true;

    private Animation ring1Animation;
    private Animation ring2Animation;
    private Animation ring3Animation;
    private TextView titleView;
    private TextView contentView;
    AdManager adManager;
    /**
     * Set only by the runnable that onResume posts, and cleared by onBoostSuccess and onNewIntent.
     * While true, startRingAnimations schedules rings; once false, the pending cycle only resets
     * the views, so the loop stops.
     */
    private boolean boostStarted = false;
    /**
     * Set by either ad-loaded callback. It decides whether a root tap closes the screen, whether
     * the 5-second timer closes it, and whether onNewIntent reloads the ad.
     */
    boolean adShown = false;
    /**
     * Every delayed step goes through this handler so that onNewIntent can drop them all with one
     * removeCallbacksAndMessages call.
     */
    private final Handler handler = new WeakActivityHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        scaleEnabled = intent.getBooleanExtra("is_scale", true);
        // Let touches outside the dialog-like window pass through and be reported
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // With this flag, touches outside the window are reported to the activity as outside
        // events.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // The theme is applied before setContentView so the layout inflates with the Shortcut
        // style.
        setTheme(R.style.Shortcut);
        setContentView(R.layout.signal_shortcut_activity);
        rootView = findViewById(R.id.fl_root);
        boostAnimView = findViewById(R.id.fl_boost_anim);
        signalCircleView = findViewById(R.id.signal_circle);
        ring1View = findViewById(R.id.signal_ring1);
        ring2View = findViewById(R.id.signal_ring2);
        ring3View = findViewById(R.id.signal_ring3);
        if (scaleEnabled) {
            // All three scale animations share a pivot at 95dp on both axes. Each ring grows to
            // full size from a fraction of it: ring1 from 52/108 ≈ 0.48, ring2 from 54/78 ≈ 0.69
            // and ring3 from 78/95 ≈ 0.82, with outer rings taking shorter times.
            float pivot = DimenUtils.dp2Px(95);
            ring1Animation = new ScaleAnimation(52.0f / 108.0f, 1.0f, 52.0f / 108.0f, 1.0f, pivot, pivot);
            ring1Animation.setDuration(300);
            ring2Animation = new ScaleAnimation(54.0f / 78.0f, 1.0f, 54.0f / 78.0f, 1.0f, pivot, pivot);
            ring2Animation.setDuration(250);
            ring3Animation = new ScaleAnimation(78.0f / 95.0f, 1.0f, 78.0f / 95.0f, 1.0f, pivot, pivot);
            ring3Animation.setDuration(200);
        } else {
            // The fade variant keeps the same 300/250/200 ms durations, so the ring start offsets
            // still line up.
            ring1Animation = new AlphaAnimation(0.0f, 1.0f);
            ring1Animation.setDuration(300);
            ring2Animation = new AlphaAnimation(0.0f, 1.0f);
            ring2Animation.setDuration(250);
            ring3Animation = new AlphaAnimation(0.0f, 1.0f);
            ring3Animation.setDuration(200);
        }
        // Each end listener keeps its ring visible after the animation, so all three rings stay on
        // screen until the cycle reset hides them.
        ring1Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ring1View.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ring2Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ring2View.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ring3Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Ring3 ending closes one cycle. Rings start 200, 450 and 700 ms after
            // startRingAnimations, so ring3 ends at 900 ms. The next cycle then starts 400 ms
            // later with scaling (1300 ms) or 200 ms later with fading (1100 ms). In fade mode
            // both runnables share a 200 ms delay; the hide was posted first, so it runs first.
            @Override
            public void onAnimationEnd(Animation animation) {
                ring3View.setVisibility(View.VISIBLE);
                if (scaleEnabled) {
                    signalCircleView.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ring1View.setVisibility(View.INVISIBLE);
                        ring2View.setVisibility(View.INVISIBLE);
                        ring3View.setVisibility(View.INVISIBLE);
                    }
                }, scaleEnabled ? 100 : 200);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRingAnimations();
                    }
                }, scaleEnabled ? 400 : 200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The result panel stays hidden until onBoostSuccess scales it in.
        resultView = findViewById(R.id.ll_result);
        resultView.setVisibility(View.INVISIBLE);
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        HookView hookView = (HookView) findViewById(R.id.hook_view);
        hookView.setCircleColor(getResources().getColor(R.color.icon_them_color));
        // The runnable runs after onCreate returns and the layout has been measured. It replaces
        // the 328dp default set below with the panel's real width.
        resultView.post(new Runnable() {
            @Override
            public void run() {
                if (adManager != null) {
                    adManager.adWidth = resultView.getMeasuredWidth();
                }
            }
        });
        adManager = new AdManager();
        adManager.context = this;
        adManager.activity = this;
        adManager.fullScreenAd = true;
        adManager.resultStyle = true;
        adManager.adWidth = DimenUtils.dp2Px(328);
        AdConfigHelper.setAdId(adManager, "NEWS");
        adManager.facebookLayoutId = R.layout.facebook_result_native_full_ads;
        adManager.admobContentLayoutId = R.layout.admob_result_native_ads_full_content;
        adManager.admobInstallLayoutId = R.layout.admob_result_native_ads_full_install;
        View adRoot = findViewById(R.id.ll_ad_root);
        // Only horizontal padding, of dp14, is applied to the ad container.
        int p = getResources().getDimensionPixelSize(R.dimen.dp14);
        adRoot.setPadding(p, 0, p, 0);
        adManager.adRootView = adRoot;
        // Failures are only logged and leave adShown false, so the 5-second timer still closes the
        // screen. A Facebook ad click logs the event and closes the activity.
        adManager.setCallback(new AdManager.AdCallback() {
            @Override
            public void onAdmobLoaded() {
                Logger.e("SignalShortcutsActivity", "onAdmobLoaded");
                adShown = true;
            }

            @Override
            public void onAdmobFailed(int code) {
                Logger.e("SignalShortcutsActivity", "onAdmobFailed = " + code);
            }

            @Override
            public void onFbLoaded() {
                Logger.e("SignalShortcutsActivity", "onFbLoaded");
                adShown = true;
            }

            @Override
            public void onFbClicked() {
                fbAdLog();
                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void onFbFailed(int code) {
                Logger.e("SignalShortcutsActivity", "onFbFailed = " + code);
            }
        });
        adManager.initAd();
        adManager.refreshAd();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        scaleEnabled = intent.getBooleanExtra("is_scale", true);
        cancelAnimations();
        // The old cycle's and timers' callbacks, including those the cancels above just posted, go.
        handler.removeCallbacksAndMessages(null);
        // onBoostSuccess shrinks this view to zero and hides it, so both its scale and its
        // visibility have to be restored.
        boostAnimView.setScaleY(1);
        boostAnimView.setScaleX(1);
        resultView.setVisibility(View.INVISIBLE);
        boostAnimView.setVisibility(View.VISIBLE);
        boostStarted = false;
        // An ad that already loaded is kept and not requested again.
        if (!adShown) {
            adManager.refreshAd();
        }
    }

    /**
     * Hides the rings and sets the circle to 0.95 scale. When boostStarted is true, the circle
     * grows back to full size over 200 ms while the rings launch at 200, 450 and 700 ms, 250 ms
     * apart. Ring3's end listener calls this method again, forming the loop.
     */
    final void startRingAnimations() {
        ring1View.setVisibility(View.INVISIBLE);
        ring2View.setVisibility(View.INVISIBLE);
        ring3View.setVisibility(View.INVISIBLE);
        if (scaleEnabled) {
            signalCircleView.setScaleX(0.95f);
            signalCircleView.setScaleY(0.95f);
        }
        // When this is false, the call only resets the views; this is how the loop ends after
        // onBoostSuccess.
        if (boostStarted) {
            if (scaleEnabled) {
                signalCircleView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ring1View.startAnimation(ring1Animation);
                }
            }, 200);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ring2View.startAnimation(ring2Animation);
                }
            }, 450);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ring3View.startAnimation(ring3Animation);
                }
            }, 700);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to a view defers the start until the view is attached. The boostStarted guard
        // stops a later resume, for example after a pause, from starting a second loop or a second
        // 6500 ms result timer.
        ring1View.post(new Runnable() {
            @Override
            public void run() {
                if (!boostStarted) {
                    boostStarted = true;
                    startRingAnimations();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onBoostSuccess();
                        }
                    }, 6500);
                }
            }
        });
        // The Flurry event is logged on every resume, not once per cycle.
        FlurryAgent.logEvent("ShortCut-AutoBoost");
    }

    @Override
    protected void onDestroy() {
        // Unregistering happens only when this activity is a registered subscriber.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Turns RSSI into a percent and picks a status. At 95% or above it shows status 1, stores the
     * BSSID and stores 0 as "improve". If the BSSID matches the stored one, it shows status 2.
     * Between 5 and 95% on another network it shows status 3 and stores the BSSID plus the
     * improvement. At 5% or below it shows status 1 and stores nothing. For example, 60% on a new
     * network gives status 3; a later run at 60% on the same network gives status 2, which shows
     * 100%.
     */
    public void onBoostSuccess() {
        WifiHelper wifiHelper = new WifiHelper(this);
        WifiInfo info = wifiHelper.getConnectionInfo();
        int percentLevel = FormatUtils.levelPercent(info.getRssi());
        SharedPreferences shared = getSharedPreferences("wifiAcceleration", MODE_PRIVATE);
        int status;
        if (percentLevel >= 95) {
            status = 1;
            setContentAccel(status, percentLevel);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("KEY_BSSID", info.getBSSID());
            editor.putInt("improve", 0);
            // commit writes synchronously, so the BSSID is saved before the next run compares it.
            editor.commit();
        } else if (shared.getString("KEY_BSSID", "").equals(info.getBSSID())) {
            status = 2;
            setContentAccel(status, percentLevel);
        } else if (percentLevel < 95 && percentLevel > 5) {
            status = 3;
            setContentAccel(status, percentLevel);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("KEY_BSSID", info.getBSSID());
            editor.putInt("improve", PercentLevelUtils.percentLevelImprove(percentLevel));
            editor.commit();
        } else {
            status = 1;
            setContentAccel(status, percentLevel);
        }
        // The check makes the exit run once per cycle. Clearing the flag first also turns the
        // pending ring restart into a plain reset.
        if (boostStarted) {
            boostStarted = false;
            // The boost view shrinks to zero over 500 ms with an accelerating curve. When that
            // ends, the result panel scales in from zero over 600 ms after a 400 ms delay.
            boostAnimView.animate().scaleX(0).scaleY(0).setDuration(500).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    cancelAnimations();
                    boostAnimView.setVisibility(View.GONE);
                    resultView.setVisibility(View.VISIBLE);
                    resultView.setScaleX(0);
                    resultView.setScaleY(0);
                    // setListener(null) clears any listener left on the result view's animator, so
                    // only the boost view's animator runs this end logic.
                    resultView.animate().scaleX(1).scaleY(1).setDuration(600).setInterpolator(new DecelerateInterpolator()).setStartDelay(400).setListener(null).start();
                    // A tap only closes the screen once an ad is showing, so a loaded ad gets a
                    // chance to be seen.
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adShown) {
                                finish();
                            }
                        }
                    });
                    // Without an ad, the result stays up for 5 seconds and then the screen closes
                    // itself.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!adShown && !isFinishing()) {
                                finish();
                            }
                        }
                    }, 5000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Status 1 shows the measured percent, status 2 shows 100 and status 3 shows the value from
     * PercentLevelUtils.percentLevelImprove. Any other status leaves both texts unchanged.
     * Html.fromHtml lets the string resources carry markup.
     */
    public void setContentAccel(int status, int percentLevel) {
        switch (status) {
            case 1:
                titleView.setText(R.string.no_need_improve);
                contentView.setText(Html.fromHtml(getString(R.string.best_state) + FormatUtils.formatNumber(this, percentLevel) + getString(R.string.percent)));
                break;
            case 2:
                titleView.setText(R.string.no_need_improve);
                contentView.setText(Html.fromHtml(getString(R.string.best_state) + FormatUtils.formatNumber(this, 100.0f) + getString(R.string.percent)));
                break;
            case 3:
                titleView.setText(R.string.has_been_improve);
                contentView.setText(Html.fromHtml(getString(R.string.signal_improve) + FormatUtils.formatNumber(this,
                        PercentLevelUtils.percentLevelImprove(percentLevel))
                        + getString(R.string.percent)));
                break;
        }
    }

    /**
     * Stops the three ring animations and any running view-property animation on the boost and
     * result views; callbacks already queued on the handler are not touched.
     */
    final void cancelAnimations() {
        ring1Animation.cancel();
        ring2Animation.cancel();
        ring3Animation.cancel();
        boostAnimView.animate().cancel();
        resultView.animate().cancel();
    }

    /**
     * Holds the activity only weakly. handleMessage does nothing, so the handler only runs the
     * Runnables posted to it.
     */
    static final class WeakActivityHandler extends Handler {
        private final WeakReference<SignalShortcutsActivity> activityRef;

        public WeakActivityHandler(SignalShortcutsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
