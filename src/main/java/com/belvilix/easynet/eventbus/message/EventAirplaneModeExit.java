/*
 * Has no fields or methods, so subscribers learn everything from this event's class alone.
 */
package com.belvilix.easynet.eventbus.message;

public class EventAirplaneModeExit {
}
