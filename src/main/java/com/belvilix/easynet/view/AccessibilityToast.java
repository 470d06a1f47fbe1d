/*
 * Shows a full-width banner at the top of the screen, added straight to the window manager rather
 * than to an activity, with text built from a format string and the app name. One shared instance
 * comes from newInstance. show posts message 1 to a main-looper handler, which after 500 ms adds
 * the view, slides the container down 72 dp and queues message 0 to hide it after hideDelay.
 * Hiding, by that message or by a tap on the container, slides the container back up.
 * HideAnimatorListener then removes the view and clears showing, the flag that also stops the view
 * being added twice.
 */
package com.belvilix.easynet.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.DimenUtils;

public class AccessibilityToast implements Handler.Callback {
    /**
     * Milliseconds from appearing to the automatic hide, here 5000; it is read each time message 1
     * is handled.
     */
    private long hideDelay = 5 * 1000L;
    private static AccessibilityToast instance;
    private static Context context;
    WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    View toastView;
    private LinearLayout container;

    /**
     * Static and set by the constructor, so every show and auto-hide message goes to the handler
     * of the most recently built instance.
     */
    private static Handler handler;

    boolean showing = false;

    private AccessibilityToast(Context context) {
        AccessibilityToast.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        toastView = LayoutInflater.from(context).inflate(R.layout.layout_custom_toast, null, false);
        container = (LinearLayout) toastView.findViewById(R.id.toast_layout);

        ((TextView) toastView.findViewById(R.id.txt_accessibility_notification)).setText(
                String.format(context.getString(R.string.accessbility_notification), context.getString(R.string.app_name))
        );

        container.setOnClickListener(v -> AccessibilityToast.this.dismiss());
        layoutParams = new WindowManager.LayoutParams();

        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Not focusable, so key input and focus stay with the window underneath; the screen is
        // kept on while the banner is attached.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.format = PixelFormat.TRANSLUCENT;

        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;

        handler = new Handler(context.getMainLooper(), this);

    }

    public static AccessibilityToast newInstance(Application context) {
        if (instance == null) {
            synchronized (AccessibilityToast.class) {
                // This recheck is reached only while instance is null, so in practice the instance
                // is built once with the given Application.
                if (instance == null
                        || AccessibilityToast.context == null || (AccessibilityToast.context instanceof Activity) && ((Activity) AccessibilityToast.context).isFinishing()) {
                    instance = new AccessibilityToast(context);
                }
            }
        }
        return instance;
    }

    public AccessibilityToast show() {
        handler.sendEmptyMessageDelayed(1, 500);
        return instance;
    }

    public void dismiss() {

        if (toastView != null && showing) {
            // Runs the slide-down in reverse, from 72 dp back to 0; the view stays attached until
            // the listener sees the animation end.
            ObjectAnimator animX = ObjectAnimator.ofFloat(container, "translationY", DimenUtils.dp2Px(72), 0);
            animX.setDuration(500);
            animX.start();
            animX.addListener(new HideAnimatorListener(this));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                dismiss();
                break;
            case 1:
                // The showing guard means a second show before the banner hides adds nothing and
                // queues no second auto-hide.
                if (toastView != null && layoutParams != null && !showing) {

                    if (context != null && (context instanceof Activity) && ((Activity) context).isFinishing()) {
                        return false;
                    }
                    showing = true;
                    try {
                        windowManager.addView(toastView, layoutParams);
                    } catch (Exception e) {
                    }
                    toastView.setVisibility(View.VISIBLE);

                    ObjectAnimator animX = ObjectAnimator.ofFloat(container, "translationY", 0,
                            DimenUtils.dp2Px(72));
                    animX.setDuration(500);
                    animX.start();
                    // If a tap has already hidden the banner, this message still arrives, but
                    // dismiss then finds showing false and does nothing.
                    handler.sendEmptyMessageDelayed(0, hideDelay);
                }

                break;
            default:
                break;
        }

        return false;
    }
}
