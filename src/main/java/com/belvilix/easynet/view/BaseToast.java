package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.belvilix.easynet.utils.Logger;

/**
 * A toast whose view stays on screen for any duration (ms) and may take taps: the view is
 * added to the window manager by show() and removed after duration, or earlier by hide().
 * Subclasses fill view, duration and gravity, and may change params in init().
 */
public class BaseToast {
    protected WindowManager.LayoutParams params;
    public View view;
    public int duration;
    public int gravity;

    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean showing;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public BaseToast(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        init(context);
    }

    /** Builds the window parameters: wrap-content, not focusable, the system toast animation. */
    protected void init(Context context) {
        params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
    }

    public void show() {
        if (view == null || showing) {
            return;
        }
        params.gravity = gravity;
        try {
            windowManager.addView(view, params);
            showing = true;
            handler.postDelayed(hideRunnable, duration);
        } catch (Exception e) {
            Logger.e("BaseToast", "show: " + e.getMessage());
        }
    }

    public void hide() {
        handler.removeCallbacks(hideRunnable);
        if (!showing) {
            return;
        }
        showing = false;
        try {
            windowManager.removeView(view);
        } catch (Exception e) {
            Logger.e("BaseToast", "hide: " + e.getMessage());
        }
    }

}
