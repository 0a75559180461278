/*
 * Builds and posts a single auto-cancelling notification whose tap launches the given intent. It
 * always uses the same id, so each call replaces the previous notification instead of adding
 * another one.
 */
package com.payment.fahrerapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;

public class MyNotificationManager {

    /**
     * Used both as the notification id and as the PendingIntent request code; with
     * FLAG_UPDATE_CURRENT the existing pending intent stays in place but takes the extras of the
     * newest intent.
     */
    public static final int NOTIFICATION_ID = 234;
    private Context ctx;

    public MyNotificationManager(Context ctx) {
        this.ctx = ctx;
    }

    public void showNotification(String title, String text, Intent intent) {
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        ctx,
                        NOTIFICATION_ID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        Notification mNotification = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
                .build();

        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID,mNotification);

    }
}
