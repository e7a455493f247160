// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it holds the
// current activity and keeps, in order, every message sent to Unity for the start and tests to read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message sent to Unity, in order: {gameObject, methodName, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    /**
     * No game object receives it here; real Unity calls methodName on gameObject with message.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("UnityPlayer", gameObject + "." + methodName + " " + message);
        sentMessages.add(new String[]{gameObject, methodName, message});
    }
}
