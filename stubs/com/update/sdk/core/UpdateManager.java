package com.update.sdk.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Replacement for the outside self-update library (com.update.sdk), which is not served: own
 * code with only the members the app calls.
 *
 * <p>The update information is a JSON object read from the URL in the system property
 * {@value #URL_PROPERTY} (default {@value #DEFAULT_URL}):
 * {@code {"versionCode":2,"versionName":"1.1","title":"..","description":"..",
 * "forceUpdate":false,"apkUrl":"http://.."}}; {@code title_<language>} and
 * {@code description_<language>} are used instead when the locale's language has them.
 * An update is offered when the remote versionCode is higher than the app's, or, with equal
 * codes, when its versionName is higher. A non-forced update is offered at most once a day.
 * {@link #update()} downloads the APK into the app's cache with progress (message
 * {@value #MSG_PROGRESS} to the handler) and asks the system to install it.
 */
public class UpdateManager {

    public static final String URL_PROPERTY = "update.sdk.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8780/update.json";
    public static final int MSG_PROGRESS = 999;
    static final String PREF_LAST_PROMPT = "update_sdk_last_prompt";
    static final long PROMPT_INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static final String TAG = "UpdateManager";
    private static final int TIMEOUT_MS = 10000;

    public interface DialogProvider {
        Dialog getDialog();
    }

    public static class UpdateInfo {
        int versionCode;
        String versionName;
        String title;
        String description;
        boolean forceUpdate;
        String apkUrl;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }
    }

    private final Context context;
    private final SharedPreferences preferences;
    private final Handler handler;
    private final DialogProvider dialogProvider;
    private final Locale locale;
    private UpdateInfo updateInfo;
    private volatile int progress;
    private volatile boolean cancelled;
    private Thread downloadThread;

    public UpdateManager(Context context, SharedPreferences preferences, Handler handler,
                         DialogProvider dialogProvider, Locale locale) {
        // A detached caller may pass no context: then there is nothing to update.
        this.context = context != null ? context.getApplicationContext() : null;
        this.preferences = preferences;
        this.handler = handler;
        this.dialogProvider = dialogProvider;
        this.locale = locale;
    }

    /**
     * Reads the update information (network: call off the main thread) and tells whether an
     * update is to be offered now.
     */
    public boolean isUpdatable() {
        if (context == null) {
            return false;
        }
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        try {
            updateInfo = parseInfo(new String(readAll(url), "UTF-8"), locale);
        } catch (Exception e) {
            Log.w(TAG, "no update information from " + url + ": " + e);
            return false;
        }
        int versionCode = 0;
        String versionName = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (Exception e) {
            Log.w(TAG, "own version unknown: " + e);
        }
        if (!isNewer(updateInfo.versionCode, updateInfo.versionName, versionCode, versionName)) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (!updateInfo.forceUpdate
                && now - preferences.getLong(PREF_LAST_PROMPT, 0) < PROMPT_INTERVAL_MS) {
            return false;
        }
        preferences.edit().putLong(PREF_LAST_PROMPT, now).apply();
        return true;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /** Download progress in percent. */
    public int getProgress() {
        return progress;
    }

    /** Shows the provider's dialog and downloads the APK in the background. */
    public synchronized void update() {
        if (updateInfo == null || updateInfo.apkUrl == null
                || (downloadThread != null && downloadThread.isAlive())) {
            return;
        }
        cancelled = false;
        progress = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = dialogProvider != null ? dialogProvider.getDialog() : null;
                if (dialog != null && !cancelled) {
                    dialog.show();
                }
            }
        });
        final String apkUrl = updateInfo.apkUrl;
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = new File(context.getCacheDir(), "update.apk");
                try {
                    download(apkUrl, apk);
                    if (!cancelled) {
                        install(apk);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "download failed: " + e);
                    apk.delete();
                } finally {
                    if (cancelled) {
                        apk.delete();
                    }
                    dismissDialog();
                }
            }
        }, "update-download");
        downloadThread.start();
    }

    /** Stops a running download and drops what was downloaded. */
    public synchronized void cancelUpdate() {
        cancelled = true;
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        dismissDialog();
    }

    private void dismissDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = dialogProvider != null ? dialogProvider.getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != progress) {
                        progress = percent;
                        handler.sendEmptyMessage(MSG_PROGRESS);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled && total > 0 && done < total) {
                throw new IOException("download ended at " + done + " of " + total + " bytes");
            }
            if (!cancelled && progress != 100) {
                progress = 100;
                handler.sendEmptyMessage(MSG_PROGRESS);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot start the installer: " + e);
        }
    }

    private static byte[] readAll(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    static UpdateInfo parseInfo(String text, Locale locale) throws Exception {
        JSONObject json = new JSONObject(text);
        UpdateInfo info = new UpdateInfo();
        info.versionCode = json.optInt("versionCode", 0);
        info.versionName = json.optString("versionName", null);
        String language = locale != null ? "_" + locale.getLanguage() : "";
        info.title = json.optString("title" + language, json.optString("title", ""));
        info.description = json.optString("description" + language, json.optString("description", ""));
        info.forceUpdate = json.optBoolean("forceUpdate", false);
        info.apkUrl = json.optString("apkUrl", null);
        return info;
    }

    /**
     * True when the remote version is higher: by versionCode, or, with equal codes, by
     * versionName compared number by number ("1.10" is higher than "1.9"; a missing part
     * counts as 0).
     */
    static boolean isNewer(int remoteCode, String remoteName, int localCode, String localName) {
        if (remoteCode != localCode) {
            return remoteCode > localCode;
        }
        if (remoteName == null || localName == null) {
            return false;
        }
        String[] remote = remoteName.split("[.\\-]");
        String[] local = localName.split("[.\\-]");
        for (int i = 0; i < Math.max(remote.length, local.length); i++) {
            int r = i < remote.length ? leadingNumber(remote[i]) : 0;
            int l = i < local.length ? leadingNumber(local[i]) : 0;
            if (r != l) {
                return r > l;
            }
        }
        return false;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, Math.min(end, 9)));
    }
}
