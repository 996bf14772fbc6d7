package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the plugins. The start activity hands each plugin its activity and UnityPlayer in
 * onCreate, then the lifecycle calls; a plugin overrides the ones it needs.
 */
public abstract class UnityPlugin implements View.OnClickListener {
    protected String TAG;
    protected Activity unityActivity;
    protected UnityPlayer unityPlayer;

    /**
     * An override must call super, or unityActivity and unityPlayer stay null.
     */
    public void onCreate(Activity activity, UnityPlayer uPlayer) {
        unityActivity = activity;
        unityPlayer = uPlayer;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * This is valid only after onCreate. Before then, unityActivity is null and this throws
     * NullPointerException.
     */
    protected Context getRootContext() {
        return unityActivity.getApplicationContext();
    }
}
