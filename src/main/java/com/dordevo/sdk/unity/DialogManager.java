package com.dordevo.sdk.unity;

import android.app.Activity;
import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

/**
 * Dialogs of the plug-in, shown on the game's activity.
 */
public class DialogManager {
	/**
	 * Theme of the plug-in's dialogs; 0 keeps the default.
	 */
	public static int dialogTheme = 0;

	/**
	 * Shows the message with one OK button, on the game's UI thread.
	 */
	public static void ShowSubmitDialog(final String message) {
		// The activity is read once, on the calling thread, so the dialog goes to the activity
		// that was current at the call even if it changes before the runnable runs.
		final Activity activity = UnityPlayer.currentActivity;
		// AlertDialog has to be built and shown on the UI thread, so this works from any calling
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity, dialogTheme)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
}
