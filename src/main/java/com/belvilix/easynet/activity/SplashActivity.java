/*
 * Shows a splash screen and then forwards to the next screen, sometimes with a full-screen native
 * Facebook ad in between. onCreate reads preferences to decide whether ads may show, then
 * schedules skipRunnable on the shared handler: after 400 ms with no ad, or after 3000 ms when an
 * ad is requested. If the ad loads, showCancelProgress drops that timeout and starts a 3-second
 * countdown ring. The ring ending, a tap on the skip layout, an ad error, or returning after an ad
 * click all call goNext. goNext finishes the activity behind an isFinishing check, so only the
 * first of these routes opens the next screen.
 */
package com.belvilix.easynet.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.appevents.AppEventsLogger;
import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.utils.DateUtils;
import com.belvilix.easynet.utils.LocaleUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.StatusBarUtils;
import com.belvilix.easynet.view.CircleProgressBar;

public class SplashActivity extends Activity {

    private LinearLayout nativeAdView;
    private LinearLayout adContainer;
    private AdChoicesView adChoicesView;
    private NativeAd nativeAd;
    /**
     * Time of the last successful ad load in milliseconds. onCreate starts a load only when more
     * than 30000 ms have passed since this value.
     */
    private long lastAdTime;
    protected Handler handler;
    private CircleProgressBar cancelProgress;
    private Runnable skipRunnable;
    private AppEventsLogger eventLogger;
    /**
     * True when the stored install time falls on today. Because the current time is the default, a
     * missing install time also counts as today.
     */
    private boolean firstLaunchToday;
    private boolean showSplashAds;
    private boolean adClicked;
    /**
     * Set for a launch on the install day when neither the what's-new flag nor quick charge is on.
     * It disables splash ads and is passed on to the main screen.
     */
    private boolean openSmartLock;
    private LocaleUtils languageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("enlogs", "SplashActivity onCreate.");
        super.onCreate(savedInstanceState);

        LocaleUtils.init(getApplicationContext());
        languageManager = LocaleUtils.get();
        if (languageManager != null) {
            languageManager.refreshLanguage();
        }

        setContentView(R.layout.activity_splash);
        adClicked = false;
        handler = new Handler();
        skipRunnable = new Runnable() {
            public final void run() {
                goNext();
            }
        };
        PreferenceStore preferenceStore = new PreferenceStore(this);
        int splashAdSwitch = preferenceStore.getInt("splash_ads_switch", 1);
        // A missing "inStall_time" defaults to now, so a fresh store reads as a first-day launch.
        firstLaunchToday = DateUtils.isSameToady(preferenceStore.getLong("inStall_time", System.currentTimeMillis()));
        boolean isQuickChargeOn = preferenceStore.getBoolean("is_quick_charge_on", false);
        boolean isWhatsNewShow = preferenceStore.getBoolean("is_whats_new_show", false);
        // Example: on install day with both flags false, openSmartLock is true. showSplashAds is
        // then false even if the switch is 1, so the 400 ms path runs.
        openSmartLock = (firstLaunchToday && !isWhatsNewShow && !isQuickChargeOn);
        showSplashAds = (splashAdSwitch == 1 && !openSmartLock);
        StatusBarUtils.translucentStatusBar(SplashActivity.this, false, Color.LTGRAY);
        // An ad is attempted only when the switch allows it and AdManager.hasFBApp reports true.
        // Otherwise the screen just waits 400 ms.
        if (showSplashAds && AdManager.hasFBApp(this)) {
            cancelProgress = (CircleProgressBar) findViewById(R.id.splash_cancel_progress);
            // Sets up the ring to run counter-clockwise from the top (-90 degrees) and to sit full
            // at 100. showCancelProgress later animates it from 0.
            cancelProgress.setClockwise(false);
            cancelProgress.setStartAngle(-90);
            cancelProgress.setProgressAnim(100);
            // When the ring animation ends, the listener calls goNext.
            cancelProgress.setSplashAds(splashAdsListener);
            findViewById(R.id.layout_skip_root).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        if (cancelProgress != null) {
                            cancelProgress.clearAnimation();
                        }

                        goNext();
                    } catch (Exception e) {
                    }
                }
            });

            // The SDK has to be initialized before AppEventsLogger.newLogger is used below.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(this);
            }

            eventLogger = AppEventsLogger.newLogger(getApplicationContext());
            adContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService("layout_inflater");
            // Because adContainer is passed as the root, the layout is attached to it and the root
            // is returned. nativeAdView therefore refers to adContainer itself.
            nativeAdView = (LinearLayout) inflater.inflate(R.layout.facebook_native_full_ads, adContainer);
            eventLogger.logEvent("FB Log event in splash");

            // Checks that more than 30 seconds have passed since lastAdTime. Any exception from
            // creating or loading the ad is swallowed, and the 3-second timeout still runs.
            if (System.currentTimeMillis() - lastAdTime > 30000L) {
                try {
                    nativeAd = new NativeAd(getApplicationContext(), "YOUR_FB_PLACEMENT_ID");
                    nativeAd.setAdListener(new SplashAdListener());
                    nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
                } catch (Exception e) {
                }
            }

            // Clears lastAdTime after the request, whether or not a load was started.
            lastAdTime = 0L;
            // Fallback: if no ad loads within 3 s, skipRunnable moves on. showCancelProgress
            // cancels this when an ad arrives.
            handler.postDelayed(skipRunnable, 3000L);
        } else {
            handler.postDelayed(skipRunnable, 400L);
        }
    }

    private void goNext() {
        // Every route to the next screen passes through here. finish() makes later calls no-ops.
        if (!isFinishing()) {
            Intent intent = getIntent();
            String jumpTag = intent.getStringExtra("JumpTag");
            // The "networkProtect" jump tag opens the network speed screen. Any other tag, or
            // none, opens the main screen.
            if ("networkProtect".equals(jumpTag)) {
                startActivity(ActivityNavigator.getNetworkSpeedIntent(this, true));
            } else {
                startMain();
            }

            finish();
        }
    }

    /**
     * Fills the ad layout and sizes the media view to the full screen width. Its height is the
     * width scaled by the cover image's aspect ratio, capped at one third of the screen height.
     */
    public void inflateAd(NativeAd nativeAd, View adView) {
        // 设置广告数据
        ImageView adIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
        TextView adTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
        TextView adBody = (TextView) adView.findViewById(R.id.nativeAdBody);
        MediaView adMedia = (MediaView) adView.findViewById(R.id.nativeAdMedia);
        Button adCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);
        adView.findViewById(R.id.layout_fb_image);

        // The call-to-action button is optional in the layout and is filled only if present.
        if (adCallToAction != null) {
            adCallToAction.setText(nativeAd.getAdCallToAction());
            adCallToAction.setVisibility(View.VISIBLE);
        }

        adTitle.setText(nativeAd.getAdTitle());
        adBody.setText(nativeAd.getAdBody());
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIcon);
        NativeAd.Image image = nativeAd.getAdCoverImage();
        int imageWidth = image.getWidth();
        int imageHeigth = image.getHeight();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int windowWidth = metrics.widthPixels;
        // Example: a 1080 px wide screen and a 1200x628 cover give 1080/1200*628 = 565. On a 1920
        // px tall screen the cap is 640, so 565 is used. A 600x600 cover would give 1080 and be
        // capped at 640.
        int windowHeight = Math.min((int) ((windowWidth * 1.0D / imageWidth) * imageHeigth), metrics.heightPixels / 3);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        adMedia.setLayoutParams(layoutParams);
        adMedia.setNativeAd(nativeAd);
        // Makes the filled view respond to the ad, which leads to onAdClicked.
        nativeAd.registerViewForInteraction(adView);

        if (adChoicesView != null) {
            adChoicesView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the main-screen intent. Adds big_layout's current height as "height", which is 0 if
     * that view has not been laid out, and adds the smart-lock flag when it is set.
     */
    public void startMain() {
        Intent intent = ActivityNavigator.getMainIntent(this, -1, false);
        View mainView = findViewById(R.id.big_layout);
        if (mainView != null) {
            int mainViewHeight = mainView.getHeight();
            intent.putExtra("height", mainViewHeight);
        }

        if (openSmartLock) {
            intent.putExtra("openSmartLock", true);
        }

        startActivity(intent);
    }

    /**
     * After an ad click the user leaves for the ad. On return, the splash moves on instead of
     * waiting.
     */
    protected void onResume() {
        super.onResume();
        if (adClicked) {
            goNext();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending skip so it does not fire after destruction.
        if (handler != null && skipRunnable != null) {
            handler.removeCallbacks(skipRunnable);
        }
        if (nativeAd != null) {
            // Detaches the ad from its registered view.
            nativeAd.unregisterView();
        }
    }

    // The back key (first press) and the search key are swallowed while the splash is shown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Held-back repeats (repeat count above 0) and all other keys fall through to the default
        // handling.
        return ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                || keyCode == KeyEvent.KEYCODE_SEARCH)
                || super.onKeyDown(keyCode, event);
    }

    /**
     * Called when the countdown ring finishes. It moves on unless the activity is already
     * finishing.
     */
    CircleProgressBar.OnSplashAdsListener splashAdsListener = new CircleProgressBar.OnSplashAdsListener() {
        @Override
        public final void onSplashAdsEnd() {
            try {
                if (!SplashActivity.this.isFinishing()) {
                    SplashActivity.this.goNext();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Receives load, click and error callbacks for the ad created in onCreate.
     */
    final class SplashAdListener implements AdListener {

        @Override
        public final void onAdClicked(Ad ad) {
            adClicked = true;
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            // Reacts only to the ad this activity created, and only while its container exists and
            // the activity is alive.
            if (nativeAd != null && nativeAd == ad) {
                try {
                    if (adContainer != null && !isFinishing()) {
                        adContainer.setVisibility(View.VISIBLE);
                        // Clears any earlier registration before inflateAd registers the view
                        // again.
                        nativeAd.unregisterView();
                        inflateAd(nativeAd, nativeAdView);
                        // Records the load time that the 30-second check in onCreate compares
                        // against.
                        lastAdTime = System.currentTimeMillis();
                        SplashActivity.this.showCancelProgress();
                        Logger.d("enlogs", "splash fb raw ads loaded.");

                        // Returns false, so touches are never consumed and still reach the ad
                        // view.
                        nativeAd.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    v.getId();
                                }

                                return false;
                            }
                        });
                    }
                } catch (Exception ex) {
                    Logger.e("enlogs", "splash fb nativeAd exception: " + ex.getMessage());
                }
            } else {
                Logger.d("enlogs", "splash fb nativeAd is null.");
            }
        }

        @Override
        public final void onError(Ad ad, AdError error) {
            // A failed load moves on at once instead of waiting for the 3-second timeout.
            goNext();
            Logger.d("enlogs", "splash fb nativeAd onError: " + error.getErrorMessage());
        }

    }

    /**
     * Replaces the fixed timeout with a visible 3-second countdown. Moving on then depends on the
     * ring ending or the skip tap. Any exception here is swallowed.
     */
    private void showCancelProgress() {
        try {
            if (!isFinishing()) {
                if (handler != null) {
                    if (skipRunnable != null) {
                        handler.removeCallbacks(skipRunnable);
                    }
                }

                findViewById(R.id.layout_skip_root).setVisibility(View.VISIBLE);
                if (cancelProgress != null) {
                    cancelProgress.setProgressAnim(0);
                    cancelProgress.setAnimationDuration(3000L);
                    cancelProgress.startCustomAnimation();
                }
            }
        } catch (Exception e) {
        }
    }

}
