package com.belvilix.easynet.eventbus.message;

/**
 * Asks the tool bar to take back notification number type (1 or 2).
 */
public class EventToosBarIsShow {
    private int type;

    public EventToosBarIsShow(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
