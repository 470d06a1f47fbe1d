package com.belvilix.easynet.eventbus.message;

import de.greenrobot.event.EventBus;

/**
 * Carries an event to be posted on the app's bus. The background service runs in the app's own
 * process, so "remote and local" is one post on de.greenrobot.event.EventBus. An EventMessage that
 * is itself posted on the bus is handed on to the subscribers of the event it carries.
 */
public final class EventMessage {

    private static final Relay RELAY = new Relay();

    private final Object event;
    private boolean sticky;

    public EventMessage(Object event) {
        this.event = event;
        RELAY.register();
    }

    /**
     * Marks the carried event to be posted sticky, so later subscribers still receive it.
     */
    public EventMessage sticky() {
        sticky = true;
        return this;
    }

    final void post() {
        if (event == null) {
            return;
        }
        if (sticky) {
            EventBus.getDefault().postSticky(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Posts the event to every subscriber, sticky when asked.
     */
    public static void postRemoteAndLoal(Object event, boolean sticky) {
        EventMessage message = new EventMessage(event);
        if (sticky) {
            message.sticky();
        }
        message.post();
    }

    /**
     * The one subscriber of EventMessage: it posts the carried event in the poster's thread.
     */
    public static final class Relay {
        synchronized void register() {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        public void onEvent(EventMessage message) {
            message.post();
        }
    }
}
