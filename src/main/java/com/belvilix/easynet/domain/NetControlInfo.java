package com.belvilix.easynet.domain;

import java.io.Serializable;

/**
 * An app the firewall could block: its package and the mobile data (bytes) it used while the
 * screen was locked.
 */
public class NetControlInfo implements Serializable {
    private String pkgname;
    private long traffic;

    public NetControlInfo(String pkgname, long traffic) {
        this.pkgname = pkgname;
        this.traffic = traffic;
    }

    public String getPkgname() {
        return pkgname;
    }

    public long getTraffic() {
        return traffic;
    }
}
