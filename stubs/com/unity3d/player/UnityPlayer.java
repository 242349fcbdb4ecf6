// Stand-in for the Unity engine, which loads this plug-in: only the members the plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/** The game's activity, which Unity sets. */
	public static Activity currentActivity;

	/** Unity hands the message to the game object's script; here it is logged under "Unity". */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
