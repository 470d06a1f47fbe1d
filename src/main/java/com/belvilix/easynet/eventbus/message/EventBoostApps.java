package com.belvilix.easynet.eventbus.message;

import java.util.List;

/**
 * The package names the speed boost worked on.
 */
public class EventBoostApps {
    public List<String> pkgNames;

    public EventBoostApps(List<String> pkgNames) {
        this.pkgNames = pkgNames;
    }
}
