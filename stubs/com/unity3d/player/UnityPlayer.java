// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only the members the
// plug-in uses. A message to a game object is logged (tag "Unity") instead of reaching a scene.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
