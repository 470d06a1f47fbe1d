package com.belvilix.easynet.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The parameters every request to the app's back end carries.
 */
public final class ParamUtils {

    private ParamUtils() {
    }

    /**
     * Adds the app and device basics to json: pkg, ver_code, ver_name, os_ver (API level), model,
     * lang and country. False, with json partly filled, if they can't be read.
     */
    public static boolean makeBasicParam4Json(Context context, JSONObject json) {
        if (context == null || json == null) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Locale locale = LocaleUtils.getLocale(context);
            json.put("pkg", context.getPackageName());
            json.put("ver_code", info.versionCode);
            json.put("ver_name", info.versionName == null ? "" : info.versionName);
            json.put("os_ver", Build.VERSION.SDK_INT);
            json.put("model", Build.MODEL == null ? "" : Build.MODEL);
            json.put("lang", locale.getLanguage());
            json.put("country", LocaleUtils.getCountry2Ways(context, locale));
            return true;
        } catch (Exception e) {
            Logger.e("ParamUtils", "makeBasicParam4Json: " + e.getMessage());
            return false;
        }
    }
}
