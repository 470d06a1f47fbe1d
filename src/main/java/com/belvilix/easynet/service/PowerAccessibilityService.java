package com.belvilix.easynet.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.belvilix.easynet.manager.BoostExecutor;
import com.belvilix.easynet.utils.Logger;

import java.util.List;

/**
 * Serves the strong boost: while a BoostExecutor runs, it presses "Force stop" on the system
 * app-info screen the executor opened, confirms the dialog that follows, and tells the executor
 * the app is done. A greyed-out button (the app is stopped already) counts as done too.
 */
public class PowerAccessibilityService extends AccessibilityService {
    private static final String TAG = "PowerAccessibility";
    /** onActivityResult request code of the accessibility settings. */
    public static final int REQUEST_ACCESSIBILITY_SETTINGS = 1586;

    private static final String[] FORCE_STOP_IDS = {"com.android.settings:id/force_stop_button"};
    private static final String FORCE_STOP_TEXT = "Force stop";
    private static final String CONFIRM_ID = "android:id/button1";
    private static final String CONFIRM_TEXT = "OK";

    /** package whose force stop was pressed and now waits for its confirmation */
    private String pressedPackage;

    /**
     * Whether this service is switched on in the system's accessibility settings.
     */
    public static boolean isEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        ComponentName self = new ComponentName(context, PowerAccessibilityService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String name : splitter) {
            if (self.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the accessibility settings; the activity gets request 1586 back. False when the
     * screen cannot be opened.
     */
    public static boolean showAccessibilitySettings(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    REQUEST_ACCESSIBILITY_SETTINGS);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "no accessibility settings: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        BoostExecutor executor = BoostExecutor.getRunning();
        if (executor == null || executor.getCurrentPackage() == null) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        String pkg = executor.getCurrentPackage();
        if (pkg.equals(pressedPackage)) {
            // the confirmation dialog of the force stop
            AccessibilityNodeInfo ok = find(root, new String[]{CONFIRM_ID}, CONFIRM_TEXT);
            if (ok != null && ok.isEnabled()) {
                ok.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                pressedPackage = null;
                executor.onAppStopped(pkg);
            }
            return;
        }
        AccessibilityNodeInfo forceStop = find(root, FORCE_STOP_IDS, FORCE_STOP_TEXT);
        if (forceStop == null) {
            return;
        }
        if (forceStop.isEnabled()) {
            forceStop.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            pressedPackage = pkg;
        } else {
            executor.onAppStopped(pkg);
        }
    }

    /** First node with one of the ids, else the first clickable node with the text. */
    private static AccessibilityNodeInfo find(AccessibilityNodeInfo root, String[] ids, String text) {
        for (String id : ids) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(id);
            if (nodes != null && !nodes.isEmpty()) {
                return nodes.get(0);
            }
        }
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
        if (nodes != null) {
            for (AccessibilityNodeInfo node : nodes) {
                if (node.isClickable() && node.getText() != null
                        && text.equalsIgnoreCase(node.getText().toString())) {
                    return node;
                }
            }
        }
        return null;
    }

    @Override
    public void onInterrupt() {
        pressedPackage = null;
    }
}
