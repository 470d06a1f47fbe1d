/*
 * Carries one list row between the Wi-Fi list code and its adapter. It holds scan data such as
 * ssid, bssid, level and frequency, plus record values such as password, speed history, safety
 * check and location. The adapter reads getIsLabel, getType, getStatus and getLevel to pick the
 * layout, the state text and the signal. compareTo orders by level alone, so beans with equal
 * levels compare as 0 and sorting keeps no other order between them.
 */
package com.belvilix.easynet.beans;

/**
 * One row of the Wi-Fi list: a scanned network (type 1 saved, 2 open, 3 locked; encryptionMode 1
 * open, 2 WEP, 3 WPA; status 1 other, 2 saved, 4 connected, 5 connecting) or a section label
 * (isLabel with labelText). The stored record's values are copied in. Networks sort by signal,
 * strongest first.
 */
public class WifiBean implements Comparable<WifiBean> {
    private String ssid;
    private String bssid;
    private boolean savePassword;
    private boolean isLabel;
    private String labelText;
    private int level;
    private int encryptionMode;
    private String frequency;
    /**
     * Boxed fields mirror nullable database columns: null means the record had no value, which a
     * primitive field would report as 0.
     */
    private Long historySpeed;
    private Long historySpeedTime;
    private Long safeTestTime;
    private Integer safeTestResult;
    private String passWord;
    private Double longitude;
    private Double latitude;
    private Long lastConnectTime;
    private Integer connectTimes;
    private Integer lastConnectState;
    private Integer lastEncryptionMode;
    /**
     * status and type are separate codes. The adapter checks status first and falls back to type
     * only when status is neither 4 nor 5.
     */
    private int status;
    private int type;
    private boolean title;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public boolean getIsLabel() {
        return isLabel;
    }

    public void setIsLabel(boolean isLabel) {
        this.isLabel = isLabel;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    /**
     * Signal level as scanned. The adapter turns it into the shown percentage with
     * FormatUtils.levelPercent, and compareTo sorts on it.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(int encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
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

    /** When the network was last safety-checked; 0 when it never was. */
    public long getSafeTestTime() {
        // Unboxing a null Long would throw, so a missing value becomes 0.
        return safeTestTime != null ? safeTestTime : 0L;
    }

    public void setSafeTestTime(Long safeTestTime) {
        this.safeTestTime = safeTestTime;
    }

    public Integer getSafeTestResult() {
        return safeTestResult;
    }

    public void setSafeTestResult(Integer safeTestResult) {
        this.safeTestResult = safeTestResult;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Long getLastConnectTime() {
        return lastConnectTime;
    }

    public void setLastConnectTime(Long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public Integer getConnectTimes() {
        return connectTimes;
    }

    public void setConnectTimes(Integer connectTimes) {
        this.connectTimes = connectTimes;
    }

    public Integer getLastConnectState() {
        return lastConnectState;
    }

    public void setLastConnectState(Integer lastConnectState) {
        this.lastConnectState = lastConnectState;
    }

    public Integer getLastEncryptionMode() {
        return lastEncryptionMode;
    }

    public void setLastEncryptionMode(Integer lastEncryptionMode) {
        this.lastEncryptionMode = lastEncryptionMode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }

    @Override
    public int compareTo(WifiBean other) {
        // Reversed order, so the higher level goes first. For levels -40 and -70, the -40 bean
        // gets -1 and sorts ahead. Comparing rather than subtracting avoids int overflow.
        return other.level < level ? -1 : (other.level == level ? 0 : 1);
    }
}
