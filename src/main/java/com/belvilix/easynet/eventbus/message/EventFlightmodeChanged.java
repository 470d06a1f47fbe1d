/*
 * Holds one public flag, set by the constructor, that any holder may change.
 */
package com.belvilix.easynet.eventbus.message;

public class EventFlightmodeChanged {
    public boolean enabled;

    public EventFlightmodeChanged(boolean enabled) {
        this.enabled = enabled;
    }
}
