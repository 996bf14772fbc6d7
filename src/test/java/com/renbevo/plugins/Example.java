/*
 * Prints each plugin's results in the order a game would meet them. It waits on WorkManager's
 * background thread by idling the main looper until the scheduled notification's work has
 * succeeded.
 */
package com.renbevo.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import game.android.res.R;

/**
 * The example, not a test: plays the host's part. The device reports its memory, Android launches
 * the start activity and the manifest's InitializationProvider, then a game script calls the plugins
 * and prints what they give.
 * Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 1572864000L;
        // Set before the activity starts: 4294967296 / 1048576 prints max memory as 4096, and
        // 1572864000 / 1048576 prints free memory as 1500.
        memoryInfo.totalMem = 4294967296L;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Initializes androidx.startup, including WorkManager, so that work can be enqueued and
        // looked up by tag.
        Robolectric.setupContentProvider(InitializationProvider.class);

        DeviceProperties device = DeviceProperties.instance();
        System.out.println("locale: " + device.getLocaleFromDevice());
        System.out.println("free memory (MB): " + device.getFreeMemory() + ", max memory (MB): " + device.getMaxMemory());
        System.out.println("rooted: " + device.isDeviceRooted());

        activity.findViewById(R.id.tap).performClick();
        // getTaps gives the session total unformatted, 10000 after one tap, and ends tapping.
        System.out.println("taps claimed: " + LoadingDialogPlugin.instance().getTaps());

        LocalNotificationsPlugin.instance().postNotification("3", "Your reward", "Come back and play", "0", "false", "0", "from=example", "", "");
        // The work runs on WorkManager's own thread; idling the main looper lets its callbacks
        // finish. The loop polls every 10 ms until the work tagged actionName_3 has succeeded.
        while (WorkManager.getInstance(activity).getWorkInfosByTag("actionName_3").get().get(0).getState() != WorkInfo.State.SUCCEEDED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Lists each notification now shown; android.title is the key behind
        // Notification.EXTRA_TITLE.
        for (StatusBarNotification posted : activity.getApplicationContext().getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("notification " + posted.getId() + ": " + posted.getNotification().extras.getCharSequence("android.title"));
        }
    }
}
