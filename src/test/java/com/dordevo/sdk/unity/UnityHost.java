package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: Unity's part, as the game does it. */
final class UnityHost {
	private UnityHost() {
	}

	/** Starts the game's activity, which makes itself UnityPlayer.currentActivity. */
	static UnityPlayerActivity start() {
		// setup() runs create, start and resume; create sets UnityPlayer.currentActivity.
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/** The messages that the game object received, each as "Method: message". */
	static List<String> received(String gameObject) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// The dot is part of the prefix, so "Player" does not match "PlayerX.OnFinish".
			if (item.msg.startsWith(gameObject + ".")) {
				messages.add(item.msg.substring(gameObject.length() + 1));
			}
		}
		return messages;
	}

	static Bitmap solid(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** A PNG file of one colour. */
	static File png(int width, int height, int color) throws Exception {
		File file = File.createTempFile("image", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			solid(width, height, color).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Runs what the plug-in posted to the game's UI thread, then builds and starts the activity
	 * that it asked Android for.
	 */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		// The plug-in posts its startActivity to the main looper; without idling, no intent is
		// queued and the next line gets null.
		shadowOf(from.getMainLooper()).idle();
		// This takes the intent off the queue, so a later call gets the one after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup();
	}
}
