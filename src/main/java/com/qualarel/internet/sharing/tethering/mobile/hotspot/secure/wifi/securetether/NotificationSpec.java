package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

/**
 * Represents a notification.
 */
public class NotificationSpec {

    /**
     * Notification icon ID (negative if the notification is not shown).
     */
    public final int id;

    /**
     * Notification ID in status bar.
     */
    public final int notifyId;

    /**
     * Notification timestamp.
     */
    public final long timestamp;

    /**
     * Text displayed in notification.
     */
    public final String text;

    /**
     * Create notification.
     *
     * @param id       Notification icon ID.
     * @param notifyId Notification status bar ID.
     * @param time     Notification timestamp.
     * @param text     Text displayed in notification.
     */
    public NotificationSpec(int id, int notifyId, long time, String text) {
        this.id = id;
        this.notifyId = notifyId;
        this.timestamp = time;
        this.text = text;
    }
}
