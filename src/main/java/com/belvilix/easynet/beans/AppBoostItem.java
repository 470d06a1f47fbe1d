package com.belvilix.easynet.beans;

import android.graphics.drawable.Drawable;

/**
 * One running app in the speed boost list. kind tells which list was built (1 heavy traffic
 * today, 2 since restart, 3 running apps, 4 apps from a notification) and maxTraffic is the
 * largest trafficSize in it; the list sorts by traffic, largest first.
 */
public class AppBoostItem implements Comparable<AppBoostItem> {
    public static int kind;
    public static long maxTraffic;
    public static long lastRxBytes;

    public String packageName;
    public String appName;
    public int pid;
    public int uid;
    public Drawable icon;
    public long trafficSize;
    public boolean selected;
    private int tcpListenCount;
    private int tcpEstablishedCount;

    public int getTcpListenCount() {
        return tcpListenCount;
    }

    public void setTcpListenCount(int tcpListenCount) {
        this.tcpListenCount = tcpListenCount;
    }

    public int getTcpEstablishedCount() {
        return tcpEstablishedCount;
    }

    public void setTcpEstablishedCount(int tcpEstablishedCount) {
        this.tcpEstablishedCount = tcpEstablishedCount;
    }

    /**
     * This app's traffic as a percentage of maxTraffic.
     */
    public int getRate() {
        if (maxTraffic <= 0) {
            return 0;
        }
        return (int) (trafficSize * 100 / maxTraffic);
    }

    @Override
    public int compareTo(AppBoostItem other) {
        return other.trafficSize < trafficSize ? -1 : (other.trafficSize == trafficSize ? 0 : 1);
    }
}
