package com.belvilix.easynet.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.belvilix.easynet.manager.PreferenceStore;

import java.util.Locale;

/**
 * The app's language. The choice is stored under "language": "auto" follows the system
 * language, any other value is a language code ("en", "ar", ...) applied to the app's
 * resources. One instance per process, made by init().
 */
public final class LocaleUtils {
    public static final String KEY_LANGUAGE = "language";
    public static final String AUTO = "auto";

    private static LocaleUtils instance;

    private final Context context;
    /** The system's locale, kept so that "auto" can go back to it after an override. */
    private Locale systemLocale;

    private LocaleUtils(Context context) {
        this.context = context.getApplicationContext();
        this.systemLocale = Locale.getDefault();
    }

    public static synchronized void init(Context context) {
        if (instance == null && context != null) {
            instance = new LocaleUtils(context);
        }
    }

    public static LocaleUtils get() {
        return instance;
    }

    /** The stored choice, "auto" when none. */
    public String getLanguage() {
        String language = new PreferenceStore(context).getString(KEY_LANGUAGE, AUTO);
        return TextUtils.isEmpty(language) ? AUTO : language;
    }

    /** The locale the chosen language stands for. */
    public Locale getCurrentLocale() {
        String language = getLanguage();
        if (AUTO.equals(language)) {
            return systemLocale;
        }
        return toLocale(language);
    }

    /** Applies the chosen language to the app's resources. */
    public void refreshLanguage() {
        apply(context, getCurrentLocale());
    }

    /** Called when the system language changes: takes the new system locale as "auto". */
    public void reloadDefaultLocale() {
        Configuration system = Resources.getSystem().getConfiguration();
        Locale locale = getConfigLocale(system);
        systemLocale = locale != null ? locale : Locale.getDefault();
        refreshLanguage();
    }

    @SuppressWarnings("deprecation")
    private static void apply(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        Locale.setDefault(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static Locale toLocale(String language) {
        int sep = language.indexOf('_');
        if (sep < 0) {
            sep = language.indexOf('-');
        }
        if (sep > 0) {
            return new Locale(language.substring(0, sep), language.substring(sep + 1));
        }
        return new Locale(language);
    }

    @SuppressWarnings("deprecation")
    private static Locale getConfigLocale(Configuration config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().isEmpty() ? null : config.getLocales().get(0);
        }
        return config.locale;
    }

    /** The locale the context's resources use. */
    public static Locale getLocale(Context context) {
        if (context != null) {
            Locale locale = getConfigLocale(context.getResources().getConfiguration());
            if (locale != null) {
                return locale;
            }
        }
        return Locale.getDefault();
    }

    /** True when the context lays out right-to-left (Arabic, Hebrew, ...). */
    public static boolean isLayoutReverse(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return false;
    }

    /**
     * The user's country, found two ways: from the SIM (or the network it is on), else from
     * the locale. Never null.
     */
    public static String getCountry2Ways(Context context, Locale locale) {
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String country = tm.getSimCountryIso();
                    if (TextUtils.isEmpty(country)) {
                        country = tm.getNetworkCountryIso();
                    }
                    if (!TextUtils.isEmpty(country)) {
                        return country.toUpperCase(Locale.US);
                    }
                }
            } catch (Exception e) {
                Logger.e("LocaleUtils", "getCountry2Ways: " + e.getMessage());
            }
        }
        String country = locale != null ? locale.getCountry() : Locale.getDefault().getCountry();
        return country == null ? "" : country;
    }
}
