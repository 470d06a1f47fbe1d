package com.belvilix.easynet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belvilix.easynet.utils.LocaleUtils;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;

/**
 * Base of the app's screens: applies the chosen language before the layout inflates, opens a
 * Flurry session while visible, and answers where the screen was entered from.
 */
public class BaseActivity extends FragmentActivity {
    /** Boolean extra: the screen was opened from the notification tool bar. */
    public static final String EXTRA_ENTER_TOOLS_BAR = "enter_tools_bar";
    /** Boolean extra: the screen was opened from a result screen's card. */
    public static final String EXTRA_ENTER_SAVE_RESULT = "enter_save_result";

    protected LocaleUtils localeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleUtils.init(getApplicationContext());
        localeHelper = LocaleUtils.get();
        if (localeHelper != null) {
            localeHelper.refreshLanguage();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public boolean isEnterToolsbar() {
        return isEnterToolsbar(getIntent());
    }

    public boolean isEnterToolsbar(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_ENTER_TOOLS_BAR, false);
    }

    public boolean isEnterSaveResult(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_ENTER_SAVE_RESULT, false);
    }

    /** Logs one app event to Facebook's event logger. */
    public void fbLog(String eventName) {
        AppEventsLogger.newLogger(getApplicationContext()).logEvent(eventName);
    }

    /** Logs a click on a Facebook ad shown by this screen. */
    public void fbAdLog() {
        fbLog("fb_ad_click");
        FlurryAgent.logEvent("FB ad click--" + getClass().getSimpleName());
    }

    /** A stay time in ms as the bucket the analytics group it in. */
    public String getStayTimeLog(long stayTime) {
        long seconds = stayTime / 1000;
        if (seconds < 5) {
            return "0-5s";
        }
        if (seconds < 10) {
            return "5-10s";
        }
        if (seconds < 30) {
            return "10-30s";
        }
        if (seconds < 60) {
            return "30-60s";
        }
        if (seconds < 180) {
            return "1-3min";
        }
        if (seconds < 600) {
            return "3-10min";
        }
        return ">10min";
    }
}
