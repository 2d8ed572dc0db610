package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's game activity: the app's launcher, which makes itself the current activity
 * that the plug-in works on.
 */
public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike Unity's activity, this one makes no player view.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
