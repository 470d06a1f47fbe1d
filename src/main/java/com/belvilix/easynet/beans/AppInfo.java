package com.belvilix.easynet.beans;

/**
 * An installed app in the notification filter; selected apps have their notifications hidden
 * from the lock screen.
 */
public class AppInfo {
    public String label;
    public String packageName;
    public boolean selected;
}
