/*
 * Holds a single package name, shared by ignore-list and boost-history records.
 */
package com.belvilix.easynet.database;

public class PackageNameRecord {
    private String packagsname;

    public String getPackagsname() {
        return packagsname;
    }

    public void setPackagsname(String packagsname) {
        this.packagsname = packagsname;
    }
}
