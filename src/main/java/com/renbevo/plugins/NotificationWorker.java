/*
 * Posts one notification from the work's input data when WorkManager runs this work: the numeric
 * "type" becomes the notification id, and "title", "message" and "gameData" fill it in. It first
 * reads the on/off choice that LocalNotificationsPlugin keeps in the package-named preferences, so
 * a choice stored after scheduling still applies at run time.
 */
package com.renbevo.plugins;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import game.android.res.R;

/**
 * Work that LocalNotificationsPlugin schedules: posts the notification from its input data, unless
 * the user has turned notifications off (LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF).
 */
public class NotificationWorker extends Worker {
    private static final String CHANNEL_ID = "local_notifications";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // An unset preference reads as true, so notifications are on until turned off. When they
        // are off, the work still reports success, so WorkManager does not retry it and a periodic
        // request keeps its schedule.
        if (!context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true)) {
            return Result.success();
        }
        Data data = getInputData();
        // A missing or non-numeric "type" makes parseInt throw, which fails the work before
        // anything is posted.
        int id = Integer.parseInt(data.getString("type"));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Tapping the notification opens the game, carrying gameData.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("gameData", data.getString("gameData"));
        // Using id as the request code keeps one PendingIntent per id, and FLAG_UPDATE_CURRENT
        // puts the newest gameData into it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
        return Result.success();
    }
}
