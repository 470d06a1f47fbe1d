package com.belvilix.easynet.eventbus.message;

/**
 * Current upload and download speeds in bytes per second.
 */
public class EventRefreshSpeed {
    public long uploadSpeed;
    public long downloadSpeed;

    public EventRefreshSpeed(long uploadSpeed, long downloadSpeed) {
        this.uploadSpeed = uploadSpeed;
        this.downloadSpeed = downloadSpeed;
    }
}
