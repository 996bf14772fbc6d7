/*
 * Stand-in for the Unity engine's UnityPlayerActivity: an activity whose content view is the
 * engine's UnityPlayer, kept in mUnityPlayer. It starts no engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
