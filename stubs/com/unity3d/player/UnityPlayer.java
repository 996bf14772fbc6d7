/*
 * Stand-in for the Unity engine's UnityPlayer, so that the plugins run without the engine: the view
 * that the engine draws the game into, here a plain FrameLayout with nothing drawn.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }
}
