package com.belvilix.easynet.database;

/**
 * One package on the ignore list (never preselected for boosting).
 */
public class IgnoreRecord {
    private PackageNameRecord packageinfo;

    public PackageNameRecord getPackageinfo() {
        return packageinfo;
    }

    public void setPackageinfo(PackageNameRecord packageinfo) {
        this.packageinfo = packageinfo;
    }
}
