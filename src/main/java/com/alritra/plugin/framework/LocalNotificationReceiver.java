/*
 * Posts one notification per broadcast, titled with the app's label and showing the "message"
 * extra. Its tag is the scheme-specific part of the intent's data and its id is 0, so a later
 * broadcast with the same data replaces the earlier notification. On API 26 and later the channel
 * is created before the builder that names it. Tapping opens the launch activity and dismisses the
 * notification.
 */
package com.alritra.plugin.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shows the local notification that FrameworkHelper scheduled, under its feedbackId (the intent's
 * data); tapping it opens the app.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    public static final String EXTRA_MESSAGE = "message";
    private static final String CHANNEL_ID = "local_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not add another, so doing it on
            // every broadcast is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(appName)
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(intent.getData().getSchemeSpecificPart(), 0, builder.build());
    }
}
