package com.belvilix.easynet.utils;

import android.content.Context;
import android.net.Uri;

import de.greenrobot.event.EventBus;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.manager.PreferenceStore;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The back end's switches and the HTTP download speed test.
 */
public class SpeedTester {
    private static final String TAG = "SpeedTester";
    /** How often the running speed is reported while downloading. */
    static final long REPORT_INTERVAL_MS = 200;

    /** What the failure and result screens show about a speed test. */
    public static class SpeedTestInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /** The test ran on a mobile connection. */
        public boolean isMobileOrWifi;
        public String siteName;
        /** Host of the test download. */
        public String siteLocation;

        public SpeedTestInfo(boolean isMobileOrWifi, String siteName, String siteLocation) {
            this.isMobileOrWifi = isMobileOrWifi;
            this.siteName = siteName;
            this.siteLocation = siteLocation;
        }
    }

    /** Speeds are in bytes per second. Called on the test thread. */
    public interface SpeedTestListener {
        /** The average speed so far, about once a second. */
        void currentSpeed(long speed);

        /** The speed over the last REPORT_INTERVAL_MS, for the dashboard pointer. */
        void pointerAnimation(long speed);

        /** The test ended: totalSize bytes in totalInterval whole seconds (0 under half a second). */
        void testResult(long totalInterval, long totalSize, SpeedTestInfo info);

        /** Nothing could be downloaded. */
        void handleConnectException(SpeedTestInfo info);
    }

    /** Bytes per second for a number of bytes in a number of ms; 0 when no time has passed. */
    static long bytesPerSecond(long bytes, long ms) {
        return ms <= 0 ? 0 : bytes * 1000 / ms;
    }

    /**
     * Asks the back end for the app's switches and stores them; the location goes with the
     * request. Only splash_ads_switch is answered now: 1 allows the splash ad.
     */
    public static void getSwitchFromServer(final Context context, double latitude, double longitude) {
        JSONObject request = new JSONObject();
        try {
            request.put("action", "switch");
            request.put("lat", latitude);
            request.put("lng", longitude);
            if (!ParamUtils.makeBasicParam4Json(context, request)) {
                Logger.d(TAG, "getSwitchFromServer: no basic params");
                return;
            }
        } catch (Exception e) {
            Logger.e(TAG, "getSwitchFromServer: " + e.getMessage());
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("data", request.toString());
        params.put("v", FormatUtils.MD5Encode(request.toString() + "YOUR_SIGN_SALT"));
        final String url = ApplicationEx.getApiUrl();
        new AQuery(context).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String gotUrl, JSONObject json, AjaxStatus status) {
                Logger.d(TAG, "switch callback: " + (json != null ? json.toString() : "null, " + status.getCode()));
                if (json == null) {
                    return;
                }
                try {
                    if (json.getJSONObject("status").getInt("code") == 0) {
                        JSONObject data = json.getJSONObject("data");
                        new PreferenceStore(context).setInt("splash_ads_switch", data.getInt("splash_ads_switch"));
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "switch parse: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Downloads url on a new thread for at most timeLimitMs, reporting the speed to listener. An
     * interrupted test reports nothing more.
     */
    public static Thread httpGetSpeedTest(final String url, final SpeedTestListener listener,
                                          final int timeLimitMs, String siteName) {
        EventConnectionTypeChanged connection = EventBus.getDefault()
                .getStickyEvent(EventConnectionTypeChanged.class);
        final SpeedTestInfo info = new SpeedTestInfo(connection != null && connection.isMobile(),
                siteName, url != null ? Uri.parse(url).getHost() : null);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long total = 0;
                long start = System.currentTimeMillis();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeLimitMs);
                    connection.setReadTimeout(timeLimitMs);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    try {
                        byte[] buffer = new byte[16 * 1024];
                        long tickStart = start;
                        long tickBytes = 0;
                        long lastAverage = start;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            total += n;
                            tickBytes += n;
                            long now = System.currentTimeMillis();
                            if (now - tickStart >= REPORT_INTERVAL_MS) {
                                listener.pointerAnimation(bytesPerSecond(tickBytes, now - tickStart));
                                tickStart = now;
                                tickBytes = 0;
                            }
                            if (now - lastAverage >= 1000) {
                                listener.currentSpeed(bytesPerSecond(total, now - start));
                                lastAverage = now;
                            }
                            if (now - start >= timeLimitMs) {
                                break;
                            }
                        }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "speed test " + url + ": " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                long elapsed = System.currentTimeMillis() - start;
                if (total == 0) {
                    listener.handleConnectException(info);
                } else {
                    listener.currentSpeed(bytesPerSecond(total, elapsed));
                    listener.testResult((elapsed + 500) / 1000, total, info);
                }
            }
        }, "http-speed-test");
        thread.start();
        return thread;
    }
}
