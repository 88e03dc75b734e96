// Stand-in for the game engine's player view (not rebuilt here): a plain view that shows
// nothing of a game, with the quit() that the activities call.
package com.unity3d.player;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Ends the player: here it only leaves its parent. */
    public void quit() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
