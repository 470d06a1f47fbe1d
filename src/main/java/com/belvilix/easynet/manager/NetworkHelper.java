package com.belvilix.easynet.manager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 helpers for the LAN scan. (The connection type is WifiHelper.getType.)
 */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    /**
     * Dotted text of an address in the byte order of WifiInfo/DhcpInfo (first octet in the low
     * byte), e.g. 0x0101A8C0 gives "192.168.1.1". Null if it cannot be formatted.
     */
    public static String ipToString(int ip) {
        byte[] bytes = {(byte) (ip & 0xff), (byte) (ip >> 8 & 0xff), (byte) (ip >> 16 & 0xff), (byte) (ip >> 24 & 0xff)};
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
