package com.belvilix.easynet.eventbus.message;

/**
 * The firewall was turned on or off.
 */
public class EventFirewallUpdataData {
    public boolean enabled;

    public EventFirewallUpdataData(boolean enabled) {
        this.enabled = enabled;
    }
}
