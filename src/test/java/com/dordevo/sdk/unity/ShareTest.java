package com.dordevo.sdk.unity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.obbevio.ObbeVio;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private UnityPlayerActivity game;
	/**
	 * Shadow of the game activity, whose getNextStartedActivity takes the started intents off one
	 * by one.
	 */
	private ShadowActivity started;
	/**
	 * Shadow package manager of the game, where the tests add apps and their activities.
	 */
	private ShadowPackageManager packages;

	@Before
	public void startGame() {
		game = UnityHost.start();
		started = shadowOf(game);
		packages = shadowOf(game.getPackageManager());
	}

	/**
	 * A bare PackageInfo with only a package name is enough for the share calls to treat the app
	 * as installed, as the second half of sharesOpenTheAppOrItsStorePage expects.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		packages.installPackage(info);
	}

	/** Registers an app's activity that takes the given action and type. */
	private void installActivity(String packageName, String activity, String action, String type) throws Exception {
		install(packageName);
		ComponentName component = new ComponentName(packageName, activity);
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action, type);
		// The default category lets the filter match lookups made with MATCH_DEFAULT_ONLY, which
		// is how YouTubeIntents.canResolveUploadIntent queries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void sharesOpenTheAppOrItsStorePage() {
		SocialShare.Gmal("Hi", "Body");
		SocialShare.ShareLine("hello");
		SocialShare.ShareFacebook("text", "https://example.com");
		SocialShare.ShareTwitter("text", new String[] {"https://example.com"});
		// the latest started comes first
		for (String app : new String[] {"com.twitter.android", "com.facebook.katana", "jp.naver.line.android", "com.google.android.gm"}) {
			Intent store = started.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + app, store.getDataString());
		}

		for (String app : new String[] {"com.google.android.gm", "jp.naver.line.android", "com.facebook.katana", "com.twitter.android"}) {
			install(app);
		}
		// Once all four packages are installed, each share goes to its app instead of the store.
		SocialShare.Gmal("Hi", "Body");
		Intent mail = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("com.google.android.gm", mail.getPackage());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		SocialShare.ShareLine("hello");
		assertEquals("line://msg/text/hello", started.getNextStartedActivity().getDataString());
		// A single URL is joined to the text by one space.
		SocialShare.ShareTwitter("text", "https://example.com");
		Intent tweet = started.getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("text https://example.com", tweet.getStringExtra(Intent.EXTRA_TEXT));
		// With an array, each URL is followed by a space, so the expected text ends in one.
		SocialShare.ShareTwitter("text", new String[] {"https://a.example", "https://b.example"});
		assertEquals("text https://a.example https://b.example ", started.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(shadows = ScannerThatCallsBack.class)
	public void youTubeGetsTheScannedVideo() throws Exception {
		assertFalse(SocialShare.isYouTubeInstalled());
		assertFalse(SocialShare.canUploadToYoutube());
		installActivity("com.google.android.youtube", "com.google.android.youtube.UploadActivity", Intent.ACTION_SEND, "video/*");
		assertTrue(SocialShare.isYouTubeInstalled());
		assertTrue(SocialShare.canUploadToYoutube());

		SocialShare.uploadToYoutube("/sdcard/clip.mp4", "ignored");
		Intent upload = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, upload.getAction());
		assertEquals("com.google.android.youtube", upload.getPackage());
		assertEquals(Uri.parse("content://media/external/file/" + ScannerThatCallsBack.scanned),
				upload.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void postGoesToTwitterOrAChooser() throws Exception {
		// Three bytes are enough, as the test only checks that they come back unchanged through
		// the content URI.
		File shot = File.createTempFile("shot", ".png");
		Files.write(shot.toPath(), new byte[] {4, 5, 6});
		// Without a Twitter activity for image/png, the post is wrapped in a chooser whose
		// EXTRA_INTENT holds the actual send.
		ObbeVio.Post("text", "https://example.com", shot.getPath());
		Intent chooser = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent post = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text https://example.com", post.getStringExtra(Intent.EXTRA_TEXT));
		// the receiving app may read the image through the app's file provider
		Uri image = post.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", image.getScheme());
		// Masking with the flag checks the read grant alone, whatever other flags are set.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, post.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try (InputStream in = game.getContentResolver().openInputStream(image)) {
			assertArrayEquals(new byte[] {4, 5, 6}, in.readAllBytes());
		}

		installActivity("com.twitter.android", "com.twitter.android.composer.ComposerActivity", Intent.ACTION_SEND, "image/png");
		// With Twitter's composer registered for ACTION_SEND of image/png, the post starts that
		// component directly, here with an empty image path.
		ObbeVio.Post("text", "https://example.com", "");
		assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity"),
				started.getNextStartedActivity().getComponent());
	}
}
