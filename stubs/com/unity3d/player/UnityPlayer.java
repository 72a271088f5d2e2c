/*
 * Stand-in for Unity's player, which is not here: UnitySendMessage, by which Java answers the
 * game's scripts, writes each message to the log under the tag Unity.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(TAG, gameObject + "." + methodName + " " + message);
	}
}
