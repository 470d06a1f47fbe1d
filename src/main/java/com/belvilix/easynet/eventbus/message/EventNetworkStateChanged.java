/*
 * Keeps the whole Intent as given, so subscribers read its extras themselves; the public field can
 * be replaced.
 */
package com.belvilix.easynet.eventbus.message;

import android.content.Intent;

/**
 * Carries the WifiManager.NETWORK_STATE_CHANGED_ACTION broadcast (EXTRA_NETWORK_INFO).
 */
public class EventNetworkStateChanged {
    public Intent intent;

    public EventNetworkStateChanged(Intent intent) {
        this.intent = intent;
    }
}
