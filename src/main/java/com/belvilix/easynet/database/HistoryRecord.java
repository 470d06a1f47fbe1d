package com.belvilix.easynet.database;

import java.util.List;

/**
 * One boost in the history: its type, description, time and the packages it stopped.
 */
public class HistoryRecord {
    int type;
    String description;
    long timestamp;
    List<PackageNameRecord> packageinfo;

    public void setType(int type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPackageinfo(List<PackageNameRecord> packageinfo) {
        this.packageinfo = packageinfo;
    }
}
