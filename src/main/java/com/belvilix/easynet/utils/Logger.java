package com.belvilix.easynet.utils;

/**
 * Logging entry points; the calls do nothing.
 */
public final class Logger {

    /**
     * Every method has an empty body, so all messages are discarded.
     */
    public static void js(String message) {
    }

    public static void  e(String tag,String mes){
    }

    public static void  d(String tag,String mes){
    }
}
