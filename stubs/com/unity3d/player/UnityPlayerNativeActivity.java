/*
 * Stand-in for Unity's activity that hosts the game, which is not here: a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
