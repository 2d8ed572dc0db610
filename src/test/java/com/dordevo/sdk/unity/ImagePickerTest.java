/*
 * Robolectric tests that drive ImagePickerActivity through its static Show…, Save… and bitmap
 * entry points, then play the Android side of each call. They read the intent or permission
 * request the picker issued, feed back a result, and check three things: the message sent to the
 * game object "Picker", whether the picker finishes, and the pixels the static getters expose.
 * startGame runs before each test and starts the host activity that every picker opens from.
 * picker() must follow the Show… or Save… call, because it fetches the activity that call opened.
 * Native graphics mode makes bitmaps really decode, so pixel values and sizes can be asserted.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
	/**
	 * Both the camera path and the save path ask for this permission. Granting it through the
	 * application shadow lets a later call skip the prompt.
	 */
	private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private UnityPlayerActivity game;

	@Before
	public void startGame() {
		game = UnityHost.start();
		// The name is static and outlives a test, so it is set again each time; UnityHost.received
		// reads the messages sent to this name.
		ImagePickerActivity.gameObjectName = "Picker";
	}

	/** The picker that the last Show… call opened, and what it asked Android for. */
	private ImagePickerActivity picker() {
		return UnityHost.open(game, ImagePickerActivity.class).get();
	}

	@Test
	public void pickedImageIsDecodedUnderTheLimits() throws Exception {
		// A real 1200x800 blue PNG on disk, so the decode below has actual pixels and a real size
		// to work with.
		File png = UnityHost.png(1200, 800, Color.BLUE);
		ImagePickerActivity.ShowGallery();
		ImagePickerActivity activity = picker();
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
		assertEquals("image/*", asked.intent.getType());

		// A successful pick returns the file's URI as the result data; the test expects exactly
		// one "Picked" message and a finishing picker.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(Collections.singletonList("OnImagePicked: Picked"), UnityHost.received("Picker"));
		assertTrue(activity.isFinishing());

		// CreateBitmap reads these static limits, so they must be set before it runs; 1200x800
		// under a 512x512 limit decodes at half size, giving 600x400.
		ImagePickerActivity.maxWidth = 512;
		ImagePickerActivity.maxHeight = 512;
		ImagePickerActivity.CreateBitmap();
		// the sample size comes from the shorter side: round(800 / 512) = 2
		assertEquals(600, ImagePickerActivity.GetWidth());
		assertEquals(400, ImagePickerActivity.GetHeight());
		// GetPixels holds one int colour per pixel, so its length is width times height: 600 * 400
		// = 240000.
		assertEquals(600 * 400, ImagePickerActivity.GetPixels().length);
		assertEquals(Color.BLUE, ImagePickerActivity.GetPixels()[0]);

		// Once the bitmap is released, both size getters fall back to 0.
		ImagePickerActivity.ReleaseBitmap();
		assertEquals(0, ImagePickerActivity.GetWidth());
		assertEquals(0, ImagePickerActivity.GetHeight());

		ImagePickerActivity.ShowGallery();
		activity = picker();
		// A cancelled pick returns no data intent at all, so the picker must cope with null.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Messages pile up across picks within one test, so the cancel message is the second
		// entry, at index 1.
		assertEquals("OnImagePicked: Cancelled", UnityHost.received("Picker").get(1));
	}

	@Test
	public void cameraAsksForStorageFirst() {
		// WRITE has not been granted yet, so the picker asks for it before it starts any camera
		// intent.
		ImagePickerActivity.ShowCamera();
		ImagePickerActivity activity = picker();
		assertArrayEquals(new String[] {WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The denial is sent back with the same request code the picker used, which is how the
		// activity matches the answer to its request.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(Collections.singletonList("OnImagePicked: PermissionDenied"), UnityHost.received("Picker"));
		assertTrue(activity.isFinishing());

		// With the permission already held, the next ShowCamera skips the prompt and goes straight
		// to the capture intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		ImagePickerActivity.ShowCamera();
		activity = picker();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture file goes in DCIM/Camera on external storage. Its name is IMG_, eight
		// digits, an underscore, six digits and .jpg.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").getPath(),
				new File(output.getPath()).getParent());
		assertTrue(output.getLastPathSegment().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
	}

	/** Stands in for the device's media store: answers the DATA column of a picked video. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static, so the test can change the answer without holding the provider instance that
		 * Robolectric builds; null makes the query return an empty cursor.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor's columns are whatever projection the picker asks for, and the single
			// value fills the first column. A one-column query therefore gets the path.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (path != null) {
				cursor.addRow(new Object[] {path});
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pickedVideoGivesItsPathAndThumbnail() {
		MediaStoreStandIn.path = "/sdcard/DCIM/clip.mp4";
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		ImagePickerActivity.ShowVideoGallery();
		ImagePickerActivity activity = picker();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, asked.getAction());
		assertEquals("video/*", asked.getType());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		assertEquals(Collections.singletonList("OnImagePicked: VideoPicked"), UnityHost.received("Picker"));

		// a video that the media store has no path for ends the pick too
		MediaStoreStandIn.path = null;
		ImagePickerActivity.ShowVideoGallery();
		activity = picker();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/8")));
		assertEquals("OnImagePicked: Cancelled", UnityHost.received("Picker").get(1));
		// Restored so the thumbnail metadata below is keyed by the same path.
		MediaStoreStandIn.path = "/sdcard/DCIM/clip.mp4";

		// The retriever shadow is keyed by path: 320x240, 2000 ms long, with one red frame at
		// 1,000,000 µs, which is half the duration.
		ShadowMediaMetadataRetriever.addMetadata(MediaStoreStandIn.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(MediaStoreStandIn.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(MediaStoreStandIn.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(MediaStoreStandIn.path, 1_000_000L, UnityHost.solid(320, 240, Color.RED));
		// 64x48 keeps the 4:3 ratio of 320x240; the test expects exactly that size and a red first
		// pixel.
		ImagePickerActivity.CreateVideoThumbnail(MediaStoreStandIn.path, 64, 48);
		assertEquals(64, ImagePickerActivity.GetWidth());
		assertEquals(48, ImagePickerActivity.GetHeight());
		assertEquals(64 * 48, ImagePickerActivity.GetPixels().length);
		assertEquals(Color.RED, ImagePickerActivity.GetPixels()[0]);
	}

	@Test
	public void savedImageWaitsForThePermission() throws Exception {
		byte[] data = {1, 2, 3};
		// Without the storage permission, the save waits in the picker and writes nothing yet.
		ImagePickerActivity.SaveImageData(data, "shot.png");
		ImagePickerActivity activity = picker();
		File saved = new File(Environment.getExternalStorageDirectory(), "shot.png");
		assertTrue(!saved.exists());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		// The grant is sent back with the picker's own request code; only then are the bytes
		// written.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		// The media scanner receives the file's path and a MIME type that matches the .png name.
		assertEquals(Collections.singleton(saved.getPath()), ShadowMediaScannerConnection.getSavedPaths());
		assertEquals(Collections.singleton("image/png"), ShadowMediaScannerConnection.getSavedMimeTypes());
		assertTrue(activity.isFinishing());
	}
}
