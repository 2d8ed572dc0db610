/*
 * Checks the plug-in's video player activity: what it shows, its playback and like controls, its
 * time-out, its share and store buttons, and how it cuts icons. Its settings live in static fields
 * of VideoPlayerActivity, so startGame sets each one before every test. play asks the game
 * activity to start the player, and opened runs the game's looper and builds the activity from the
 * intent that was started. Views are found by their resource names, and the messages that the game
 * object "Player" receives are read back from the Unity log.
 */
package com.dordevo.sdk.unity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	private static final String URL = "https://example.com/play.mp4";

	private UnityPlayerActivity game;

	@Before
	public void startGame() {
		game = UnityHost.start();
		VideoPlayerActivity.gameObjectName = "Player";
		VideoPlayerActivity.appName = "Game";
		VideoPlayerActivity.appIconPath = "";
		VideoPlayerActivity.userIconPath = "";
		VideoPlayerActivity.storeUrl = "";
		VideoPlayerActivity.like = true;
		VideoPlayerActivity.likeCount = 0;
		VideoPlayerActivity.playbackCount = 10;
	}

	/**
	 * Holds the last opened player's controller, so that a test can destroy the activity and see
	 * its OnFinish message.
	 */
	private ActivityController<VideoPlayerActivity> controller;

	private VideoPlayerActivity opened() {
		controller = UnityHost.open(game, VideoPlayerActivity.class);
		return controller.get();
	}

	private static String text(VideoPlayerActivity player, String id) {
		return ((TextView) view(player, id)).getText().toString();
	}

	private static View view(VideoPlayerActivity player, String id) {
		// Looks the id up by name at run time, so renaming a view in the layout makes findViewById
		// answer null.
		return player.findViewById(player.getResources().getIdentifier(id, "id", player.getPackageName()));
	}

	@Test
	public void playerShowsPlaysLikesAndCloses() throws Exception {
		VideoPlayerActivity.play(URL);
		VideoPlayerActivity player = opened();
		assertEquals("Game", text(player, "textViewAppName"));
		assertEquals("0", text(player, "textViewLikeCount"));
		// The like and playback counts show as plain numbers from likeCount and playbackCount.
		assertEquals("10", text(player, "TextViewPlaybackCount"));

		// Media info of 125000 ms gives a prepared duration of 125 s, which is shown as 2:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(125000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(URL);
		media.prepare();
		VideoView video = (VideoView) view(player, "videoView1");
		// The listener that the player set on its VideoView is run by hand with a prepared
		// MediaPlayer.
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		assertTrue(video.isPlaying());
		assertEquals("2:05", text(player, "TextViewTimeRight"));

		// fully buffered, then paused by the user: later buffering updates keep the pause
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(media, "mOnBufferingUpdateListener");
		// The buffering listener is read by reflection from the prepared MediaPlayer's private
		// field, because MediaPlayer offers no getter for it.
		buffering.onBufferingUpdate(media, 100);
		view(player, "imageButtonPause").performClick();
		// A second full-buffer update after the pause must not restart playback.
		buffering.onBufferingUpdate(media, 100);
		assertFalse(video.isPlaying());

		View like = view(player, "ImageButtonLike");
		// With like starting true and likeCount 0, the first click leaves the count at 0 and the
		// second click shows 1.
		like.performClick();
		assertEquals("0", text(player, "textViewLikeCount"));
		like.performClick();
		assertEquals("1", text(player, "textViewLikeCount"));
		view(player, "closeButton").performClick();
		assertTrue(player.isFinishing());
		controller.destroy();
		// Only OnFinish reaches the game here, while the time-out test, with a single like click,
		// also gets OnLikeStateChanged.
		assertEquals(Arrays.asList("OnFinish: "), UnityHost.received("Player"));
	}

	@Test
	public void timeOutShowsItsDialogAndCloses() {
		VideoPlayerActivity.play(URL);
		VideoPlayerActivity player = opened();
		view(player, "ImageButtonLike").performClick();
		// Moving the main looper's clock forward by timeoutMillSec fires the player's delayed
		// time-out.
		shadowOf(game.getMainLooper()).idleFor(Duration.ofMillis(VideoPlayerActivity.timeoutMillSec));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog shows timeOutText, and the player finishes without any close click.
		assertEquals(VideoPlayerActivity.timeOutText, shadowOf(dialog).getMessage());
		assertTrue(player.isFinishing());
		controller.destroy();
		assertEquals(Arrays.asList("OnLikeStateChanged: ", "OnFinish: "), UnityHost.received("Player"));
	}

	@Test
	public void sharesSendTheGivenUrls() {
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// With Facebook installed, the share goes to the app and not to its store page.
		shadowOf(game.getPackageManager()).installPackage(facebook);
		VideoPlayerActivity.faceBookText = "Watch";
		VideoPlayerActivity.faceBookUrl = "https://example.com/one";

		VideoPlayerActivity.play(URL);
		view(opened(), "ImageButtonFacebook").performClick();
		// The intent is read from the game's activity, not from the player's, and the text and URL
		// are joined by one space.
		assertEquals("Watch https://example.com/one", shadowOf(game).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// URLs given to play take the place of faceBookText and faceBookUrl, and each is followed
		// by a space.
		VideoPlayerActivity.play(URL, new String[] {"https://a.example", "https://b.example"});
		view(opened(), "ImageButtonFacebook").performClick();
		assertEquals("https://a.example https://b.example ", shadowOf(game).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storeButtonOnlyWithAStoreUrl() {
		VideoPlayerActivity.play(URL);
		// An empty storeUrl hides the store button.
		assertEquals(View.GONE, view(opened(), "storeButton").getVisibility());

		VideoPlayerActivity.storeUrl = "https://example.com/store";
		VideoPlayerActivity.play(URL);
		VideoPlayerActivity player = opened();
		view(player, "storeButton").performClick();
		Intent browser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/store", browser.getDataString());
		// Tapping the button opens the URL with ACTION_VIEW and tells the game OnTapStoreButton.
		assertEquals(Arrays.asList("OnTapStoreButton: "), UnityHost.received("Player"));
	}

	private static Bitmap shown(VideoPlayerActivity player, String id) {
		return ((BitmapDrawable) ((ImageButton) view(player, id)).getDrawable()).getBitmap();
	}

	/**
	 * Native graphics mode draws real pixels, so the corners and centres of the icons can be read
	 * back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appAndUserIconsAreCutToShape() throws Exception {
		VideoPlayerActivity.appIconPath = UnityHost.png(100, 100, Color.GREEN).getPath();
		VideoPlayerActivity.userIconPath = UnityHost.png(120, 80, Color.GREEN).getPath();
		VideoPlayerActivity.play(URL);
		VideoPlayerActivity player = opened();

		Bitmap app = shown(player, "ImageButtonAppIcon");
		assertEquals(100, app.getWidth());
		// The app icon keeps its 100-pixel size but loses its corners: (0, 0) is transparent,
		// while the centre and the middle of the top edge stay green.
		assertEquals(0, Color.alpha(app.getPixel(0, 0)));
		assertEquals(Color.GREEN, app.getPixel(50, 50));
		assertEquals(Color.GREEN, app.getPixel(50, 0));

		Bitmap user = shown(player, "ImageButtonUser");
		// The 120x80 user icon is cut to an 80x80 square, with its corner at (5, 5) transparent
		// and its centre still green.
		assertEquals(80, user.getWidth());
		assertEquals(80, user.getHeight());
		assertEquals(0, Color.alpha(user.getPixel(5, 5)));
		assertEquals(Color.GREEN, user.getPixel(40, 40));

		// icons that can't be decoded leave the layout's images
		VideoPlayerActivity.appIconPath = "/missing/app.png";
		VideoPlayerActivity.userIconPath = "/missing/user.png";
		VideoPlayerActivity.play(URL);
		// Icon paths that decode to nothing leave the image button visible with the layout's
		// image.
		assertEquals(View.VISIBLE, view(opened(), "ImageButtonAppIcon").getVisibility());
	}
}
