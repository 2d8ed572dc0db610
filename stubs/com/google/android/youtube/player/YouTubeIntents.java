package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Small working replacement for the YouTube Android Player API's intent helpers, with the members
 * that the plug-in calls, answered through the PackageManager.
 */
public final class YouTubeIntents {
	private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	private YouTubeIntents() {
	}

	public static boolean isYouTubeInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean canResolveUploadIntent(Context context) {
		Intent intent = createUploadIntent(context, Uri.EMPTY);
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** An ACTION_SEND of the video to the YouTube app. */
	public static Intent createUploadIntent(Context context, Uri videoUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(YOUTUBE_PACKAGE);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, videoUri);
		return intent;
	}
}
