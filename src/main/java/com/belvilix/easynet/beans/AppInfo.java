package com.belvilix.easynet.beans;

/**
 * An installed app in the notification filter; selected apps show their notifications on the
 * lock screen.
 */
public class AppInfo {
    public String label;
    public String packageName;
    public boolean selected;
}
