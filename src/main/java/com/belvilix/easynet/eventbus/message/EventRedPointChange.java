package com.belvilix.easynet.eventbus.message;

/**
 * Shows or hides a red dot; type 1001 is the boost icon's.
 */
public class EventRedPointChange {
    public int type;
    public boolean show;

    public EventRedPointChange(int type, boolean show) {
        this.type = type;
        this.show = show;
    }
}
