package com.jalvedex.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class GameConstants {
    /** Prefix of content urls whose rest names a file of the game cache. */
    public static String CONTENT_WEB_CACHE_PREFIX = "content://web_cache/";

    private static final String CHANNEL_ID = "game";

    /**
     * Posts a status bar notification that opens intent when tapped. An icon of 0 uses the app's
     * icon.
     */
    public static void showStatusBarNotification(Context context, String title, String content, int icon,
            PendingIntent intent, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Game", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(intent)
                .setAutoCancel(true);
        nm.notify(notificationId, builder.build());
    }
}
