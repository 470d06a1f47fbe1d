/*
 * Mutable record of one connection, with protocol, local port, remote address and port, and uid,
 * all printed by toString.
 */
package com.belvilix.easynet.vpn;

public final class ConnectionInfo {
    public int protocol;
    public int localPort;
    public String remoteAddress;
    public int remotePort;
    public int uid;

    @Override
    public final String toString() {
        return "protocol=" + protocol + " port " + localPort + " to " + remoteAddress + "/" + remotePort + " uid " + uid;
    }
}
