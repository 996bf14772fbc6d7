/*
 * Starts StartActivity and checks that its plugins were set up against the real player view. It
 * then runs the activity to destroy, so every plugin's pause and destroy hooks run.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void startHandsTheActivityToEachPluginAndShowsTheOverlay() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();

        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The overlay, found by its tag, must be a direct child of the player view.
        View overlay = player.findViewWithTag("loadingDialogView");
        assertEquals(player, overlay.getParent());
        assertNotNull(DeviceProperties.instance().getFreeMemory());
        // Called only to show that it works after start; the result is not checked.
        LocalNotificationsPlugin.instance().areNotificationsEnabled();

        controller.pause().stop().destroy();
    }
}
