/*
 * Typed reads and writes on one private preference file, opened through the application context so
 * that any Context given reaches the same file. Each setter writes one key in its own edit with
 * apply(), so the new value reads back at once while the disk write finishes in the background.
 */
package com.belvilix.easynet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store. Every instance works on the one preference file that
 * ApplicationEx.getGlobalSettingPreference() also returns, so a key written here is
 * read back there and the other way round.
 */
public final class PreferenceStore {
    public static final String PREF_NAME = "easynet_settings";

    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = open(context);
    }

    /**
     * Static, so callers can get the same SharedPreferences without building an instance.
     */
    public static SharedPreferences open(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Reading a key stored as another type throws ClassCastException; for example, getInt on a key
     * written by setLong.
     */
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
