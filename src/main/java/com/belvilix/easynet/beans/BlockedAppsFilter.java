package com.belvilix.easynet.beans;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Narrows the firewall app list to the apps the firewall blocked, with how often each was blocked
 * (package name to count). No counts means no narrowing.
 */
public class BlockedAppsFilter implements Serializable {
    public final HashMap<String, Integer> blockAppCounts = new HashMap<String, Integer>();

    public BlockedAppsFilter(Map<String, Integer> blockAppCounts) {
        if (blockAppCounts != null) {
            this.blockAppCounts.putAll(blockAppCounts);
        }
    }
}
