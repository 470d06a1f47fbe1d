package com.belvilix.easynet.domain;

/**
 * What one tool bar notification shows: the top app's name and package, the number of apps using
 * data in the background, the data plan subtype (pushType 1 unset, 2 used up) with its used
 * percent, the data over the plan (lSubplus) and today's data (lTodayFlow), and a connection count.
 */
public class PushData {
    private String trafficTopAppName;
    private String pName;
    private int backTrafficTop;
    private int pushType;
    private int fUsedPercent;
    private long lSubplus;
    private long lTodayFlow;
    private int connectCount;

    public String getTrafficTopAppName() {
        return trafficTopAppName;
    }

    public void setTrafficTopAppName(String trafficTopAppName) {
        this.trafficTopAppName = trafficTopAppName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public int getBackTrafficTop() {
        return backTrafficTop;
    }

    public void setBackTrafficTop(int backTrafficTop) {
        this.backTrafficTop = backTrafficTop;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public int getfUsedPercent() {
        return fUsedPercent;
    }

    public void setfUsedPercent(int fUsedPercent) {
        this.fUsedPercent = fUsedPercent;
    }

    public long getlSubplus() {
        return lSubplus;
    }

    public void setlSubplus(long lSubplus) {
        this.lSubplus = lSubplus;
    }

    public long getlTodayFlow() {
        return lTodayFlow;
    }

    public void setlTodayFlow(long lTodayFlow) {
        this.lTodayFlow = lTodayFlow;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }
}
