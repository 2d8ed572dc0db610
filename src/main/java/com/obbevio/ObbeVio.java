/*
 * Shares a text and URL, optionally with an image, from Unity's current activity. One ACTION_SEND
 * intent is built, matched against installed activities, and sent straight to the first whose
 * activity class name contains the Twitter package string; if none matches, a chooser opens
 * instead.
 */
package com.obbevio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class ObbeVio {
	// Twitterのアプリケーション名.
	private static final String TWITTER_APP = "com.twitter.android";

	// Twitterに投稿.
	public static void Post(String _post_text, String _url, String _img_path) {
        Activity activity = UnityPlayer.currentActivity;
        // A single space joins them, so "abc" and "def" give "abc def".
        String shareText = _post_text + " " + _url;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        // An empty path sends text only, but the type stays image/png. The image goes out through
        // the app's file provider, with read access granted to the receiving app.
        if(_img_path.length() != 0) {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(_img_path));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        PackageManager pm = activity.getPackageManager();
        // Flags 0 lists every matching activity, and the list order decides which match wins.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
        int info_length = resInfos.size();
        for (int i = 0; i < info_length; i++) {
        	ResolveInfo resInfo = resInfos.get(i);
        	// Matches on the activity class name, not the package name.
        	if (resInfo.activityInfo.name.contains(TWITTER_APP)) {
            	ActivityInfo actInfo = resInfo.activityInfo;
            	ComponentName name =
					new ComponentName(actInfo.applicationInfo.packageName,
						actInfo.name);
				
				intent.setComponent(name);
				activity.startActivity(intent);
				
				// Returning here skips the chooser below.
				return;
        	}
        }
        
        // Reached only when no match was found, and the chooser title is empty.
        Intent chooser = Intent.createChooser(intent, "");
		activity.startActivity(chooser);
	}
}
