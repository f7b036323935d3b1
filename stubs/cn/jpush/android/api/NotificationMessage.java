// Stand-in for the JPush Android client's opened-notification record (not served here).
package cn.jpush.android.api;

/** The notification the user opened; notificationExtras is its extras as JSON text. */
public class NotificationMessage {
    /**
     * JPush's class also carries the title and content.
     */
    public String notificationExtras;
}
