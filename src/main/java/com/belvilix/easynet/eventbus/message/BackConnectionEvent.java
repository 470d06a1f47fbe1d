/*
 * An event carrying an app's display name, its package and its connection count, all set once in
 * the constructor and only read through getters.
 */
package com.belvilix.easynet.eventbus.message;

/**
 * An app holds connect_count network connections in the background.
 */
public class BackConnectionEvent {
    private String appName;
    private String pName;
    private int connect_count;

    public BackConnectionEvent(String appName, String pName, int connect_count) {
        this.appName = appName;
        this.pName = pName;
        this.connect_count = connect_count;
    }

    public String getAppName() {
        return appName;
    }

    public String getpName() {
        return pName;
    }

    public int getConnect_count() {
        return connect_count;
    }
}
