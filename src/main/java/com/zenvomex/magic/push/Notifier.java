/*
 * Turns one message string into a status-bar notification and reads the tap target and icon from
 * the push preferences on every call, so values stored later apply to the next message.
 */
package com.zenvomex.magic.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.zenvomex.magic.R;

/**
 * Posts a pushed message as the status-bar notification NOTIFICATION_ID_CODE: the icon stored as
 * NOTIFICATION_ICON, the app name as title, the message as text. Tapping it opens the callback
 * activity that ServiceManager stored.
 */
public class Notifier {

    /**
     * On Android O and later every notification must belong to a channel, and this id names the
     * single channel used here.
     */
    private static final String CHANNEL_ID = "push";

    private Context context;

    private SharedPreferences sharedPrefs;

    private NotificationManager notificationManager;

    public Notifier(Context context) {
        this.context = context;
        sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(String message) {
        Intent intent = new Intent();
        intent.setClassName(sharedPrefs.getString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, ""),
                sharedPrefs.getString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, ""));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes it on
        // each call; FLAG_IMMUTABLE is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(R.string.app_name);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this for each message keeps a single channel.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder
                .setSmallIcon(sharedPrefs.getInt(Constants.NOTIFICATION_ICON, 0))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build();
        // The fixed id makes each new message replace the previous notification instead of adding
        // another.
        notificationManager.notify(Constants.NOTIFICATION_ID_CODE, notification);
    }
}
