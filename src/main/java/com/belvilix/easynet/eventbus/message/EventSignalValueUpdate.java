package com.belvilix.easynet.eventbus.message;

/**
 * The connected Wi-Fi's signal in percent; 0 when disconnected.
 */
public class EventSignalValueUpdate {
    public int signal;

    public EventSignalValueUpdate(int signal) {
        this.signal = signal;
    }
}
