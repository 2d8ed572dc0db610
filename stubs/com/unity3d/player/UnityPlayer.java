package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player class. The engine keeps the game's activity in
 * currentActivity and hands UnitySendMessage calls to the game's scripts; this stand-in logs each
 * message as "gameObject.method: message" under the tag "Unity", which is what the game would
 * receive.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d("Unity", gameObject + "." + method + ": " + message);
	}
}
