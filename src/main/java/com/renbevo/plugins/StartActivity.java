/*
 * Forwards the activity's lifecycle to three plugins in a fixed order, and hands each one the
 * activity and the engine's player view when it is created.
 */
package com.renbevo.plugins;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's start activity: hands the engine's activity, its UnityPlayer and the lifecycle calls on
 * to the three plugins.
 */
public class StartActivity extends UnityPlayerActivity {
    private UnityPlugin[] plugins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate, because that is where mUnityPlayer is set; before that the
        // plugins would receive null.
        plugins = new UnityPlugin[] { DeviceProperties.instance(), LoadingDialogPlugin.instance(), LocalNotificationsPlugin.instance() };
        for (UnityPlugin plugin : plugins) {
            plugin.onCreate(this, mUnityPlayer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (UnityPlugin plugin : plugins) {
            plugin.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Plugins pause before the activity does and are destroyed before it, the reverse of
        // onResume's order.
        for (UnityPlugin plugin : plugins) {
            plugin.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (UnityPlugin plugin : plugins) {
            plugin.onDestroy();
        }
        super.onDestroy();
    }
}
