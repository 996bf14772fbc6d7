/*
 * Schedules local notifications for Unity through WorkManager and keeps an on/off switch for them.
 * postNotification packs the caller's string arguments into a Data object for NotificationWorker
 * and queues either a one-off or a periodic request. Each request is tagged "actionName_" plus its
 * type, which is how cancelNotification finds it. The switch is a static flag checked before
 * scheduling and mirrored into SharedPreferences. The context-based methods need onCreate to have
 * run first so theContext is set.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalNotificationsPlugin extends UnityPlugin {
    private static LocalNotificationsPlugin instance;

    /**
     * Creates the instance on the first call and reuses it afterwards; the constructor is private.
     */
    public static LocalNotificationsPlugin instance() {
        if (instance == null) {
            instance = new LocalNotificationsPlugin();
        }
        return instance;
    }

    private LocalNotificationsPlugin() {
    }

    //region VARIABLES
    private static boolean notificationsEnabled = true;
    public static String NOTIFICATIONS_ENABLED_PREF = "NOTIFICATIONS_ENABLED_PREF";
    public static int singleInstancedMax = 9003;
    private Context theContext;
    //endregion

    //region CALLBACKS
    @Override
    public void onCreate(Activity activity, UnityPlayer uPlayer) {
        super.onCreate(activity, uPlayer);
        // Stores the root context that the preference, settings and notification-manager calls
        // use.
        instance.setTheContext(getRootContext());
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
    //endregion

    //region EXTERNAL_FUNCTIONS


    protected static String TAG = "GB: LocalNotifications";

    public void postNotification(String type, String title, String message, String delay, String repeat, String interval, String gameData, String image, String sound) {
        if (!notificationsEnabled) {
            return;
        }

        Log.i(TAG, "postNotification: " + message);
        // The delay is in seconds; every numeric argument is parsed here, so a non-numeric string
        // throws NumberFormatException before anything is scheduled.
        int dly = Integer.parseInt(delay);
        // The id passed to the worker is the type times 1000 plus a random offset from 0 to 19,
        // e.g. type 3 gives a value from 3000 to 3019.
        int uniqueId = processType(Integer.parseInt(type));
        boolean repeatingNotif = Boolean.parseBoolean(repeat);
        // The interval arrives in seconds and is stored in milliseconds, e.g. "3600" becomes
        // 3,600,000.
        int intervalInt = 1000 * Integer.parseInt(interval);
        String actionName = "actionName_" + type;
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("workTag", actionName);
        dataBuilder.putString("type", "" + uniqueId);
        dataBuilder.putString("notification_type", type);
        dataBuilder.putString("title", title);
        dataBuilder.putString("message", message);
        dataBuilder.putString("image", image);
        dataBuilder.putString("priority", sound);
        dataBuilder.putBoolean("repeatNotif", repeatingNotif);
        dataBuilder.putInt("interval", intervalInt);

        // gameData is optional; the other strings are put into the Data object as given.
        if (gameData != null) {
            dataBuilder.putString("gameData", gameData);
        }
        Data data = dataBuilder.build();

        // Periodic scheduling needs both the repeat flag and a positive interval; otherwise a
        // single request is queued and the interval goes only into the data.
        if ((repeatingNotif) && intervalInt > 0) {
            // Periodic notifications run only while the device is charging.
            Constraints constraints = new Constraints.Builder()
                    .setRequiresCharging(true)
                    .build();

            // WorkManager raises periodic intervals shorter than its 15-minute minimum to that
            // minimum.
            PeriodicWorkRequest periodicRequest =
                    new PeriodicWorkRequest.Builder(NotificationWorker.class, intervalInt, TimeUnit.MILLISECONDS)
                            .setInitialDelay(dly, TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .setInputData(data)
                            .addTag(actionName).build();


            WorkManager.getInstance().enqueue(periodicRequest);
            Log.i(TAG, "periodicRequest: " + actionName + "d:" + dly + " i:" + intervalInt);
        } else {
            OneTimeWorkRequest notificationWork =
                    new OneTimeWorkRequest.Builder(NotificationWorker.class)
                            .setInitialDelay(dly, TimeUnit.SECONDS)
                            .setInputData(data)
                            .addTag(actionName).build();

            WorkManager.getInstance().enqueue(notificationWork);
            Log.i(TAG, "notificationWork: " + actionName + "d:" + dly);
        }
    }

    private static final int notificationsToCancel = 20;

    private int processType(int intType) {
        return intType * 1000 + (int) (Math.random() * notificationsToCancel);
    }

    /**
     * Only type is used; every queued or periodic request with that type's tag is cancelled,
     * whatever its other arguments.
     */
    public void cancelNotification(String type, String title, String message, String delay) {
        String actionName = "actionName_" + type;
        Log.i(TAG, "cancel " + actionName);
        WorkManager.getInstance().cancelAllWorkByTag(actionName);
    }

    public void disableNotifications() {
        // Stops later postNotification calls from scheduling; work already queued is not cancelled
        // here.
        notificationsEnabled = false;
        Log.i(TAG, "Disabling all notifications");
        NotificationManager notificationManager = (NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The setting is stored in a preferences file named after the package and committed
        // synchronously.
        SharedPreferences preferences = theContext.getSharedPreferences(theContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATIONS_ENABLED_PREF, false);
        editor.commit();
        Log.i(TAG, "Finished disabling all notifications");
    }

    public void enableNotifications() {
        notificationsEnabled = true;
        SharedPreferences preferences = theContext.getSharedPreferences(theContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATIONS_ENABLED_PREF, true);
        editor.commit();
        Log.i(TAG, "Enabling all notifications");
    }

    public boolean areNotificationsEnabled() {

        // On API 26 and later, a single channel set to IMPORTANCE_NONE makes the result false even
        // when the app-level switch is on; with no channels, only the app-level switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // For API 26+ also check each channel's importance
            NotificationManager notificationManager = (NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled())
                return false;
            //If the notification importance is: NotificationManager.IMPORTANCE_NONE, the notification is blocked.
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        } else { // For lower than API 26 you can use:
            return NotificationManagerCompat.from(theContext).areNotificationsEnabled();
        }

    }

    public void openDeviceSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:" URI for this app so the settings screen opens on the app's own
        // details page.
        Uri uri = Uri.fromParts("package", theContext.getPackageName(), null);
        intent.setData(uri);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(unityActivity, intent);
    }

    private void setTheContext(Context cnt) {
        theContext = cnt;
    }

    /**
     * Logs a fixed line through Logger.d, returns without starting anything when the intent is
     * null, and otherwise starts the activity from the given Activity.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

//endregion
}
