package com.belvilix.easynet.eventbus.message;

/**
 * The mobile signal level, 0 (none) to 4 (great).
 */
public class EventMobilSignalStrengthsChanged {
    public int signal;

    public EventMobilSignalStrengthsChanged(int signal) {
        this.signal = signal;
    }
}
