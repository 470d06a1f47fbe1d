/*
 * Keeps one int color exactly as passed in, with no check or conversion.
 */
package com.belvilix.easynet.eventbus.message;

public class EventPageBackground {
    public int color;

    public EventPageBackground(int color) {
        this.color = color;
    }
}
