/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which this machine
 * lacks. The player is a plain view; UnitySendMessage writes each message to the log under the
 * tag "Unity", so a run can read what reached the game's scripts.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(10, 40, 70));
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
