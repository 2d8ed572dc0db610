package com.dordevo.sdk.unity;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part and no more. Run it with mvn -B test -Dtest=UnityHostExample; it
 * prints each message that the game receives (tag Unity) and the text that it reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// Sends the log, and with it every Unity message, to the console.
		ShadowLog.stream = System.out;
		UnityPlayerActivity game = UnityHost.start();

		// Reading back needs the same password; another one gives null, as UserListTest shows.
		PersistentService.saveUserList("[\"alice\",\"bob\"]", "game password");
		System.out.println("User list read back: " + PersistentService.loadUserList("game password"));

		// Must be set before play, because the player's messages go to this object.
		VideoPlayerActivity.gameObjectName = "VideoPlayer";
		VideoPlayerActivity.play("https://example.com/video.mp4");
		// Android would start the activity that the plug-in asked for
		ActivityController<VideoPlayerActivity> player = UnityHost.open(game, VideoPlayerActivity.class);
		player.get().findViewById(player.get().getResources()
				.getIdentifier("closeButton", "id", player.get().getPackageName())).performClick();
		// Destroying the player after the close click is what sends OnFinish.
		player.destroy();
	}
}
