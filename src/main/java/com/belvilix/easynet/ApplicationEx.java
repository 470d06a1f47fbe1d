package com.belvilix.easynet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.utils.LocaleUtils;
import com.belvilix.easynet.utils.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The application: keeps the shared settings, the lists the boost shares between screens, and
 * the addresses of the app's back end.
 *
 * The back end and the speed-test hosts are settings, read from system properties so that runs
 * and tests point them at this machine:
 * <ul>
 * <li>{@code easynet.server}: base of the back end, default {@code http://api.example}; the API is
 * {@code <server>/view/portal/api.php}, the speed-test files {@code <server>/speedtest/0.bin} and
 * {@code <server>/speedtest/1.bin}</li>
 * <li>{@code easynet.api.url}: the API URL itself, overriding the one made from the server</li>
 * <li>{@code easynet.speedtest.urls}: comma-separated speed-test URLs, overriding the above</li>
 * <li>{@code easynet.dns.domains}: comma-separated domains the DNS check times (at least three;
 * unset, CheckAllActivity uses its own)</li>
 * </ul>
 */
public class ApplicationEx extends Application {
    public static final String DEFAULT_SERVER = "http://api.example";
    public static final String API_PATH = "/view/portal/api.php";
    /** Names of the speed-test sites, by getTestHttpUrl index. */
    private static final String[] TEST_SITE_NAMES = {"EasyNet speed test 1", "EasyNet speed test 2"};
    private static final String CLOSE_AD_PLACEMENT = "easynet_close_native";

    private static ApplicationEx instance;

    /** Packages just boosted, by the boost time in seconds; RunningAppManager skips them for five minutes. */
    private final LongSparseArray<List<String>> savePkgNameList = new LongSparseArray<List<String>>();
    private NativeAd closeAd;

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        recordInstallTime();
        LocaleUtils.init(this);
        try {
            startService(new android.content.Intent(this, com.belvilix.easynet.service.WifiRemoteService.class));
        } catch (IllegalStateException e) {
            // the system refuses a background start when the process was not started for a screen
            Logger.e("ApplicationEx", "start WifiRemoteService: " + e);
        }
    }

    /** Writes the install time once, at the first start, under both keys it is read by. */
    private void recordInstallTime() {
        PreferenceStore store = new PreferenceStore(this);
        if (!store.contains("inStall_time")) {
            long now = System.currentTimeMillis();
            store.setLong("inStall_time", now);
            store.setLong("first_launch_time", store.getLong("first_launch_time", now));
        }
    }

    /** The app's settings store. */
    public PreferenceStore getSettingManagerInstance(Context context) {
        return new PreferenceStore(context != null ? context : this);
    }

    /** The same settings as getSettingManagerInstance, as SharedPreferences. */
    public SharedPreferences getGlobalSettingPreference() {
        return PreferenceStore.open(this);
    }

    // ---- back end and speed test ----

    private static String setting(String name) {
        String value = System.getProperty(name);
        return TextUtils.isEmpty(value) ? null : value.trim();
    }

    private static List<String> listSetting(String name) {
        String value = setting(name);
        if (value == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (String part : value.split(",")) {
            if (!TextUtils.isEmpty(part.trim())) {
                list.add(part.trim());
            }
        }
        return list;
    }

    /** Base URL of the back end, without a trailing slash. */
    public static String getServerBase() {
        String server = setting("easynet.server");
        if (server == null) {
            server = DEFAULT_SERVER;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    /** The back end's API URL (http://api.example/view/portal/api.php unless set otherwise). */
    public static String getApiUrl() {
        String url = setting("easynet.api.url");
        return url != null ? url : getServerBase() + API_PATH;
    }

    private static List<String> getTestHttpUrls() {
        List<String> urls = listSetting("easynet.speedtest.urls");
        if (urls == null || urls.isEmpty()) {
            String base = getServerBase();
            urls = Arrays.asList(base + "/speedtest/0.bin", base + "/speedtest/1.bin");
        }
        return urls;
    }

    /** Download URL for the speed test; index 0 is the first try, 1 the retry. */
    public String getTestHttpUrl(int index) {
        List<String> urls = getTestHttpUrls();
        return urls.get(Math.max(0, Math.min(index, urls.size() - 1)));
    }

    /** Name of the speed-test site getTestHttpUrl(index) points at. */
    public String getCountry(int index) {
        return TEST_SITE_NAMES[Math.max(0, Math.min(index, TEST_SITE_NAMES.length - 1))];
    }

    /** Domains for the DNS timing check, or null when none are set. */
    public List<String> getListDomain() {
        return listSetting("easynet.dns.domains");
    }

    /** The user's country code (SIM, network, else locale), "" when unknown. */
    public String getUserCountry() {
        return LocaleUtils.getCountry2Ways(this, Locale.getDefault());
    }

    // ---- boost ----

    /** Records packages just boosted, under the current time in seconds. */
    public void addSavePkgNameList(List<String> pkgNames) {
        if (pkgNames == null || pkgNames.isEmpty()) {
            return;
        }
        synchronized (savePkgNameList) {
            long now = System.currentTimeMillis() / 1000;
            List<String> list = savePkgNameList.get(now);
            if (list == null) {
                list = new ArrayList<String>();
                savePkgNameList.put(now, list);
            }
            list.addAll(pkgNames);
        }
    }

    public LongSparseArray<List<String>> getSavePkgNameList() {
        return savePkgNameList;
    }

    // ---- ads ----

    /**
     * Preloads the native ad for leaving the app, when the Facebook app is there (as for the
     * other Facebook ads). A load already done or under way is kept.
     */
    public void loadAdClose(Activity activity) {
        if (activity == null || !AdManager.hasFBApp(activity) || closeAd != null) {
            return;
        }
        final NativeAd ad = new NativeAd(getApplicationContext(), CLOSE_AD_PLACEMENT);
        ad.setAdListener(new AdListener() {
            @Override
            public void onError(Ad failedAd, AdError error) {
                Logger.d("ApplicationEx", "close ad failed");
                if (closeAd == ad) {
                    closeAd = null;
                }
            }

            @Override
            public void onAdLoaded(Ad loadedAd) {
                Logger.d("ApplicationEx", "close ad loaded");
            }

            @Override
            public void onAdClicked(Ad clickedAd) {
            }
        });
        closeAd = ad;
        ad.loadAd(NativeAd.MediaCacheFlag.ALL);
    }
}
