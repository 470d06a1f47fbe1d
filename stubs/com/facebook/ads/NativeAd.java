package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Audience Network {@code NativeAd}, not the real SDK. Nothing is
 * fetched: a load answers asynchronously on the main looper with a plain ad made from what the
 * caller gave (the placement id becomes the title and body text, the images are solid colours),
 * or with {@link AdError#NO_FILL} when there is no placement id. A click on a registered view
 * calls {@link AdListener#onAdClicked}; nothing is opened outside the app.
 */
public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        ALL
    }

    /** A solid image of a given size. */
    public static class Image {
        private final int width;
        private final int height;
        private final int color;

        Image(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final String placementId;
    private AdListener adListener;
    private boolean loaded;
    private String title;
    private String body;
    private String callToAction;
    private Image icon;
    private Image coverImage;
    private View.OnTouchListener touchListener;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(MediaCacheFlag flag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    loaded = false;
                    if (adListener != null) {
                        adListener.onError(NativeAd.this, AdError.NO_FILL);
                    }
                    return;
                }
                // Solid colours taken from the placement id, so each placement looks alike on
                // every load and different placements can be told apart.
                int hue = placementId.hashCode() & 0x7F7F7F;
                title = "Sample ad " + placementId;
                body = "A plain stand-in ad for placement " + placementId + ".";
                callToAction = "Learn More";
                icon = new Image(128, 128, 0xFF000000 | (hue ^ 0x404040));
                coverImage = new Image(1200, 628, 0xFF000000 | hue | 0x202020);
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdBody() {
        return body;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return coverImage;
    }

    /** Shows the image as a solid drawable of the image's size. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image == null || imageView == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(image.color);
        drawable.setSize(image.width, image.height);
        imageView.setImageDrawable(drawable);
    }

    /** Registers the view and every view inside it for clicks. */
    public void registerViewForInteraction(View view) {
        List<View> views = new ArrayList<>();
        collectViews(view, views);
        registerViewForInteraction(view, views);
    }

    /** Registers only the given views of the ad view for clicks. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View v : clickableViews) {
            v.setOnClickListener(clickListener);
            v.setOnTouchListener(touchListener);
            registeredViews.add(v);
        }
    }

    public void unregisterView() {
        for (View v : registeredViews) {
            v.setOnClickListener(null);
            v.setOnTouchListener(null);
        }
        registeredViews.clear();
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
        for (View v : registeredViews) {
            v.setOnTouchListener(touchListener);
        }
    }

    private static void collectViews(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), out);
            }
        }
    }
}
