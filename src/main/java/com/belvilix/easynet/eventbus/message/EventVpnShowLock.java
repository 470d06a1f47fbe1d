package com.belvilix.easynet.eventbus.message;

/**
 * The screen went off: the screen-lock page may be shown.
 */
public class EventVpnShowLock {
}
