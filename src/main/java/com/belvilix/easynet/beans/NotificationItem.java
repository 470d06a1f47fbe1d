/*
 * Holds what is needed to show and act on one posted notification: title, content and icon for
 * display, the source package, the PendingIntent to fire, and the StatusBarNotification with its
 * tag, id and key to identify it later. It is a plain holder of getters and setters with no logic,
 * and every field stays null, false or 0 until set.
 */
package com.belvilix.easynet.beans;

/**
 * One notification of another app, shown on the lock screen.
 */
public class NotificationItem {
    private String notificationTitle;
    private String notificationContent;
    private String packageName;
    private android.graphics.Bitmap notificationIcon;
    private boolean isClearable;
    private android.app.PendingIntent pendingIntent;
    /**
     * The full system record, kept alongside the separate tag, id and key fields. Nothing here
     * keeps them in step, so the caller must set each one.
     */
    private android.service.notification.StatusBarNotification notification;
    /**
     * Tag and id, together with the package name, are the older way the notification listener APIs
     * name a notification; key is the single-string form.
     */
    private String tag;
    private int id;
    private String key;

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public void setNotificationContent(String notificationContent) {
        this.notificationContent = notificationContent;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public android.graphics.Bitmap getNotificationIcon() {
        return notificationIcon;
    }

    public void setNotificationIcon(android.graphics.Bitmap notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public void setIsClearable(boolean isClearable) {
        this.isClearable = isClearable;
    }

    public android.app.PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(android.app.PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public android.service.notification.StatusBarNotification getNotification() {
        return notification;
    }

    public void setNotification(android.service.notification.StatusBarNotification notification) {
        this.notification = notification;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
