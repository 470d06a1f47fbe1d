package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK entry point, not the real SDK: initialising only records that it
 * happened and keeps the application context; nothing is sent anywhere.
 */
public final class FacebookSdk {

    private static volatile boolean initialized;
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        initialized = true;
        Log.d("FacebookSdk", "initialized (stand-in) for " + applicationContext.getPackageName());
    }
}
