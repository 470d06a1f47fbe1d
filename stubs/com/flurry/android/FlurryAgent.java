/*
 * Keeps events, open-session counts and errors only in a bounded in-memory list, dropping the
 * oldest past 500, and in the Android log, unlike the Flurry SDK, whose logEvent and onError
 * report to Flurry's analytics service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, not the real SDK (the served versions lack
 * setLogEvents): events, sessions and errors are kept in memory and, when logging is on, written
 * to the log; nothing leaves the process.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static final int MAX_EVENTS = 500;
    private static final List<String> EVENTS = new ArrayList<>();

    private static volatile boolean logEnabled = true;
    private static volatile boolean logEvents = false;
    private static volatile int logLevel = Log.WARN;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void onStartSession(Context context) {
        synchronized (EVENTS) {
            openSessions++;
        }
        log(Log.DEBUG, "session start: " + context.getPackageName());
    }

    public static void onEndSession(Context context) {
        synchronized (EVENTS) {
            if (openSessions > 0) {
                openSessions--;
            }
        }
        log(Log.DEBUG, "session end: " + context.getPackageName());
    }

    public static void logEvent(String eventId) {
        record(eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record(parameters == null || parameters.isEmpty() ? eventId : eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        record("error " + errorId + ": " + message
                + (exception != null ? " (" + exception + ")" : ""));
    }

    private static void record(String entry) {
        synchronized (EVENTS) {
            if (EVENTS.size() >= MAX_EVENTS) {
                EVENTS.remove(0);
            }
            EVENTS.add(entry);
        }
        if (logEvents) {
            log(Log.INFO, entry);
        }
    }

    private static void log(int priority, String text) {
        if (logEnabled && priority >= logLevel) {
            Log.println(priority, TAG, text);
        }
    }
}
