/*
 * Checks LocalNotificationsPlugin end to end with WorkManager running under Robolectric. A
 * one-time notification must post with its title, text and launch intent; repeating work must stay
 * queued until cancelled; the on/off switch must stop scheduling; and the worker must honour the
 * stored choice. It also checks how notification permission is judged and which settings screen
 * opens.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsPluginTest {
    /**
     * One shared plugin; start() rebinds it to a new activity.
     */
    private final LocalNotificationsPlugin plugin = LocalNotificationsPlugin.instance();

    private static Activity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static SharedPreferences packagePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Polls up to 500 times, idling the main looper so WorkManager's callbacks run and sleeping 10
     * ms in between, until the first work with the tag is in the given state. Otherwise the test
     * fails.
     */
    private static List<WorkInfo> awaitWork(String tag, WorkInfo.State state) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get();
            if (!work.isEmpty() && work.get(0).getState() == state) {
                return work;
            }
            Thread.sleep(10);
        }
        fail(tag + " never reached " + state);
        return null;
    }

    // WorkManager and androidx.startup are initialized once a JVM, so its jobs share one test.
    @Test
    public void scheduleCancelAndTurnOffRunThroughWorkManager() throws Exception {
        start();
        Robolectric.setupContentProvider(InitializationProvider.class);

        // The work is tagged actionName_ plus the type passed, here actionName_5.
        plugin.postNotification("5", "Daily bonus", "Come back", "0", "false", "0", "level=3", "", "");
        awaitWork("actionName_5", WorkInfo.State.SUCCEEDED);
        StatusBarNotification[] posted = notificationManager().getActiveNotifications();
        assertEquals(1, posted.length);
        // The id is not the type itself; any value from 5000 to 5019 is accepted for type 5.
        assertTrue(posted[0].getId() >= 5000 && posted[0].getId() <= 5019);
        Notification notification = posted[0].getNotification();
        assertEquals("Daily bonus", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the package's launch intent, which resolves to StartActivity and
        // carries gameData.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("level=3", opened.getStringExtra("gameData"));

        // Repeating: periodic work that waits for the charger, so it stays queued until cancelled.
        plugin.postNotification("6", "Repeat", "Again", "0", "true", "900", null, "", "");
        awaitWork("actionName_6", WorkInfo.State.ENQUEUED);
        // Gives time for a run to happen if the charger constraint did not hold it back; the work
        // must still be queued afterwards.
        Thread.sleep(500);
        awaitWork("actionName_6", WorkInfo.State.ENQUEUED);
        // Cancelling by the same type ends the periodic work.
        plugin.cancelNotification("6", "", "", "");
        awaitWork("actionName_6", WorkInfo.State.CANCELLED);

        plugin.disableNotifications();
        assertFalse(packagePreferences().getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true));
        // With notifications turned off in the plugin, nothing is even enqueued.
        plugin.postNotification("7", "Off", "Off", "0", "false", "0", null, "", "");
        assertTrue(WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("actionName_7").get().isEmpty());
        plugin.enableNotifications();
        assertTrue(packagePreferences().getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, false));

        // The worker reads the stored choice: as after a restart with notifications turned off.
        packagePreferences().edit().putBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, false).commit();
        // The plugin still enqueues this work, but the worker reads false and succeeds without
        // posting, so only type 5's notification is shown.
        plugin.postNotification("8", "Stored off", "Stored off", "0", "false", "0", null, "", "");
        awaitWork("actionName_8", WorkInfo.State.SUCCEEDED);
        assertEquals(1, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void notificationsAreOffWhenTurnedOffOrAChannelIsBlocked() {
        start();
        assertTrue(plugin.areNotificationsEnabled());
        // A channel at IMPORTANCE_NONE counts as blocked and turns the answer to off. Deleting it
        // restores on, and disabling notifications for the whole app also gives off.
        notificationManager().createNotificationChannel(new NotificationChannel("blocked", "Blocked", NotificationManager.IMPORTANCE_NONE));
        assertFalse(plugin.areNotificationsEnabled());
        notificationManager().deleteNotificationChannel("blocked");
        assertTrue(plugin.areNotificationsEnabled());
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        assertFalse(plugin.areNotificationsEnabled());
    }

    @Test
    public void openDeviceSettingsStartsTheAppsDetailsSettings() {
        Activity activity = start();
        // Starts the app details screen for this package, addressed as a package: URI.
        plugin.openDeviceSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }
}
