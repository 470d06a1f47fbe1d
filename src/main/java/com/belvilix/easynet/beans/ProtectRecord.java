package com.belvilix.easynet.beans;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One device-protection record of a network: a device seen on it. type 1 is a blacklisted device,
 * 2 a new (not yet recognised) one. recordDay is the day in DAY_FORMAT, so records sort by day as
 * text.
 */
public class ProtectRecord {
    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private String ssid;
    private String mac;
    private String ip;
    private String name;
    private int type;
    private long time;
    private String recordDay;
    private boolean unread;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getRecordDay() {
        return recordDay;
    }

    public void setRecordDay(String recordDay) {
        this.recordDay = recordDay;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
