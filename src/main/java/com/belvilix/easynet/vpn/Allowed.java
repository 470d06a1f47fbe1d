/*
 * Pairs a remote address with a port; the empty constructor leaves the address null and the port
 * 0.
 */
package com.belvilix.easynet.vpn;

public class Allowed {

    public String raddr;
    public int rport;

    public Allowed() {
        this.raddr = null;
        this.rport = 0;
    }

    public Allowed(String ipAddr, int port) {
        this.raddr = ipAddr;
        this.rport = port;
    }

}
