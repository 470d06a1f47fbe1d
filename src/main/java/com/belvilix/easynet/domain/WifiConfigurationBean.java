/*
 * A plain holder for one row, with a getter and a setter for each field and no checks in any of
 * them. Every field is a boxed type, so a column without a value reads as null rather than 0 or
 * false. getLastConnectTime is a second getter for lastDayConnectTime and has no setter of its
 * own.
 */
package com.belvilix.easynet.domain;

/**
 * One stored Wi-Fi record (table WIFI_CONFIGURATION_BEAN), keyed by the access point's BSSID
 * (RSSID column). Columns: Safe is safeTestResult (0 not tested, 1..5 the result, 5 safe),
 * SafeTime safeTestTime, Speed historySpeed, SpeedTime historySpeedTime, Marked isCommonWifi,
 * Privacy lastEncryptionMode (1 open, 2 secured), Password the encrypted passWord.
 */
public class WifiConfigurationBean {
    /**
     * Boxed like every other field here, so it can be null.
     */
    private Long id;
    private String rSSID;
    private String ssid;
    private Integer recordFlag;
    private String frequency;
    private Long safeTestTime;
    private Integer safeTestResult;
    private Long historySpeed;
    private Long historySpeedTime;
    private Boolean isCommonWifi;
    private Long lastDayConnectTime;
    private Long updateTime;
    private String passWord;
    private Integer changed;
    private Double latitude;
    private Double longitude;
    private Integer lastEncryptionMode;
    private Integer lastConnectState;
    private Integer connectTimes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRSSID() {
        return rSSID;
    }

    public void setRSSID(String rSSID) {
        this.rSSID = rSSID;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getRecordFlag() {
        return recordFlag;
    }

    public void setRecordFlag(Integer recordFlag) {
        this.recordFlag = recordFlag;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public Long getSafeTestTime() {
        return safeTestTime;
    }

    public void setSafeTestTime(Long safeTestTime) {
        this.safeTestTime = safeTestTime;
    }

    /**
     * Returns the value as stored, null included; a caller that unboxes it into an int throws
     * NullPointerException on null.
     */
    public Integer getSafeTestResult() {
        return safeTestResult;
    }

    public void setSafeTestResult(Integer safeTestResult) {
        this.safeTestResult = safeTestResult;
    }

    public Long getHistorySpeed() {
        return historySpeed;
    }

    public void setHistorySpeed(Long historySpeed) {
        this.historySpeed = historySpeed;
    }

    public Long getHistorySpeedTime() {
        return historySpeedTime;
    }

    public void setHistorySpeedTime(Long historySpeedTime) {
        this.historySpeedTime = historySpeedTime;
    }

    /**
     * Returns the Boolean as stored; a condition such as if (bean.getIsCommonWifi()) throws
     * NullPointerException when it is null.
     */
    public Boolean getIsCommonWifi() {
        return isCommonWifi;
    }

    public void setIsCommonWifi(Boolean isCommonWifi) {
        this.isCommonWifi = isCommonWifi;
    }

    public Long getLastDayConnectTime() {
        return lastDayConnectTime;
    }

    public void setLastDayConnectTime(Long lastDayConnectTime) {
        this.lastDayConnectTime = lastDayConnectTime;
    }

    /** The last connect time, the LastDayConnectTime column. */
    public Long getLastConnectTime() {
        // Reads the same field as getLastDayConnectTime, so both always return the same value, and
        // only setLastDayConnectTime changes it.
        return lastDayConnectTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public String getPassWord() {
        return passWord;
    }

    /**
     * Stores the string exactly as given, with no encrypting or checking here; since the column
     * holds the password encrypted, any encrypting must happen before this call.
     */
    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public Integer getChanged() {
        return changed;
    }

    public void setChanged(Integer changed) {
        this.changed = changed;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns the boxed mode, or null when none was recorded; the class note names 1 and 2 as its
     * values.
     */
    public Integer getLastEncryptionMode() {
        return lastEncryptionMode;
    }

    public void setLastEncryptionMode(Integer lastEncryptionMode) {
        this.lastEncryptionMode = lastEncryptionMode;
    }

    public Integer getLastConnectState() {
        return lastConnectState;
    }

    public void setLastConnectState(Integer lastConnectState) {
        this.lastConnectState = lastConnectState;
    }

    public Integer getConnectTimes() {
        return connectTimes;
    }

    public void setConnectTimes(Integer connectTimes) {
        this.connectTimes = connectTimes;
    }
}
