package com.belvilix.easynet.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.Collections;

/**
 * Loads and shows one native ad placement. The caller fills the fields (AdConfigHelper sets the
 * ids and intervals), sets a callback, calls initAd once and refreshAd whenever the ad may be
 * renewed. Every refreshAd is answered by a loaded or a failed callback, on the main thread.
 * Facebook ads go through com.facebook.ads.NativeAd; AdMob has no library here, so its ids and
 * layouts are only kept.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    /** Package of the Facebook app. */
    public static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

    public Activity activity;
    /** Falls back to activity when not set. */
    public Context context;
    /** Activity whose finishing drops a late load; falls back to activity. */
    public Activity parentActivity;

    public String adType;
    public String facebookPlacementId;
    public String admobBannerId;
    public String admobInterstitialId;
    /** A loaded ad is kept and shown again for this long before a new one is loaded. */
    public long refreshIntervalMs;
    /** Least time between two load requests; a refresh sooner than that fails as too frequent. */
    public long displayIntervalMs;

    public boolean facebookEnabled = true;
    public boolean admobEnabled = true;
    public int facebookLayoutId;
    public int admobContentLayoutId;
    public int admobInstallLayoutId;

    /** The ad goes into its R.id.nativeAdContainer, or into the view itself without one. */
    public View adContainer;
    /** Used like adContainer when adContainer is not set. */
    public View adRootView;
    /** Horizontal space around the ad, taken from the screen width for the cover image. */
    public int adMargin;
    /** Width of the cover image when set; otherwise the screen width less adMargin. */
    public int adWidth;
    /** The cover image keeps its full ratio height; otherwise it is capped at a third of the screen. */
    public boolean fullScreenAd;
    /** Lock screens: only the call-to-action button opens the ad, so slides do not. */
    public boolean lockScreenAd;
    /** Result screens: the ad fades in when it is shown. */
    public boolean resultStyle;
    /** Home card: the ad slot stays hidden until an ad is shown. */
    public boolean showAdOnHome;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdCallback callback;
    private ViewGroup container;
    private View adView;
    private NativeAd nativeAd;
    private long loadedAt;
    private long lastRequestAt;
    private boolean loading;

    public static class AdCallback {
        public void onAdmobLoaded() {
        }

        public void onAdmobOpened() {
        }

        public void onAdmobFailed(int code) {
        }

        public void onFbLoaded() {
        }

        public void onFbClicked() {
        }

        public void onFbFailed(int code) {
        }
    }

    public static boolean hasFBApp(Context context) {
        return FormatUtils.isAppInstalled(context, FACEBOOK_APP_PACKAGE);
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    /**
     * Inflates the Facebook layout into the container, hidden until an ad is bound.
     */
    public void initAd() {
        Context ctx = getContext();
        View root = adContainer != null ? adContainer : adRootView;
        if (ctx == null || root == null || facebookLayoutId == 0) {
            Logger.e(TAG, adType + ": no context, container or layout, ad not shown");
            return;
        }
        View holder = root.findViewById(R.id.nativeAdContainer);
        if (holder instanceof ViewGroup) {
            container = (ViewGroup) holder;
        } else if (root instanceof ViewGroup) {
            container = (ViewGroup) root;
        } else {
            Logger.e(TAG, adType + ": the container is no ViewGroup");
            return;
        }
        if (adView != null) {
            container.removeView(adView);
        }
        adView = LayoutInflater.from(ctx).inflate(facebookLayoutId, container, false);
        adView.setVisibility(View.GONE);
        container.addView(adView);
        if (showAdOnHome) {
            container.setVisibility(View.GONE);
        }
    }

    public void refreshAd() {
        if (!facebookEnabled || adView == null) {
            postFailed(AdError.NO_FILL);
            return;
        }
        if (loading) {
            // The pending load answers this request too.
            return;
        }
        final long now = System.currentTimeMillis();
        // An ad still fresh stays on show: no new load, and the request is answered as too frequent.
        if ((nativeAd != null && nativeAd.isAdLoaded() && now - loadedAt < refreshIntervalMs)
                || (lastRequestAt > 0 && now - lastRequestAt < displayIntervalMs)) {
            postFailed(AdError.LOAD_TOO_FREQUENTLY);
            return;
        }
        loading = true;
        lastRequestAt = now;
        final NativeAd ad = new NativeAd(getContext(), facebookPlacementId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad loadedAd) {
                loading = false;
                if (isHostFinishing()) {
                    return;
                }
                if (nativeAd != null) {
                    nativeAd.unregisterView();
                }
                nativeAd = ad;
                loadedAt = System.currentTimeMillis();
                bindAd(ad);
                Logger.d(TAG, adType + ": facebook ad loaded");
                if (callback != null) {
                    callback.onFbLoaded();
                }
            }

            @Override
            public void onError(Ad failedAd, AdError error) {
                loading = false;
                Logger.e(TAG, adType + ": facebook ad failed: " + error.getErrorMessage());
                if (callback != null) {
                    callback.onFbFailed(error.getErrorCode());
                }
            }

            @Override
            public void onAdClicked(Ad clickedAd) {
                if (callback != null) {
                    callback.onFbClicked();
                }
            }
        });
        ad.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    private void bindAd(NativeAd ad) {
        ImageView icon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
        TextView title = (TextView) adView.findViewById(R.id.nativeAdTitle);
        TextView body = (TextView) adView.findViewById(R.id.nativeAdBody);
        TextView callToAction = (TextView) adView.findViewById(R.id.nativeAdCallToAction);
        MediaView media = (MediaView) adView.findViewById(R.id.nativeAdMedia);
        if (title != null) {
            title.setText(ad.getAdTitle());
        }
        if (body != null) {
            body.setText(ad.getAdBody());
        }
        if (callToAction != null) {
            callToAction.setText(ad.getAdCallToAction());
            callToAction.setVisibility(View.VISIBLE);
        }
        if (icon != null) {
            NativeAd.downloadAndDisplayImage(ad.getAdIcon(), icon);
        }
        if (media != null) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            NativeAd.Image cover = ad.getAdCoverImage();
            int width = adWidth > 0 ? adWidth : metrics.widthPixels - adMargin;
            int height = width * cover.getHeight() / cover.getWidth();
            if (!fullScreenAd) {
                height = Math.min(height, metrics.heightPixels / 3);
            }
            ViewGroup.LayoutParams params = media.getLayoutParams();
            params.width = width;
            params.height = height;
            media.setLayoutParams(params);
            media.setNativeAd(ad);
        }
        if (lockScreenAd && callToAction != null) {
            ad.registerViewForInteraction(adView, Collections.<View>singletonList(callToAction));
        } else {
            ad.registerViewForInteraction(adView);
        }
        adView.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        if (resultStyle) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);
            adView.startAnimation(fadeIn);
        }
    }

    private void postFailed(final AdError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.e(TAG, adType + ": no ad: " + error.getErrorMessage());
                if (callback != null) {
                    callback.onFbFailed(error.getErrorCode());
                }
            }
        });
    }

    private boolean isHostFinishing() {
        Activity host = parentActivity != null ? parentActivity : activity;
        return host != null && host.isFinishing();
    }

    private Context getContext() {
        return context != null ? context : activity;
    }
}
