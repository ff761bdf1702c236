/*
 * Collects fields one by one and applies them only when build runs.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Collects a notification's title, text, tap intent and the fields set on notification (its icon),
 * then builds it on the given channel.
 */
public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    /**
     * A plain Notification used as a holder for its fields; build reads only its icon.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    // Texts past 5120 characters are cut, as AndroidX NotificationCompat does.
    public static CharSequence limitText(CharSequence text) {
        // A 6000-character text comes back as its first 5120 characters; null and shorter texts
        // come back as they are.
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /**
     * The fields are passed as they are; limitText is not applied here, and this builder form
     * needs API 26.
     */
    public final Notification build() {
        return new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .build();
    }
}
