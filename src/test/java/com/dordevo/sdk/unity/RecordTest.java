/*
 * Robolectric tests of VideoRecordActivity, the screen recorder. A static StartRecord opens the
 * activity, which asks for the missing storage and microphone permissions and then for screen
 * capture consent. Both requests use PERMISSION_CODE. The tests answer these and check that the
 * activity finishes and what it reports to the game object "FASVideoMaker". Shadow classes in
 * @Config replace screen capture and media scanning for every test, and two nested shadows make
 * MediaRecorder fail in stop or prepare to reach the error reports. startGame registers one back
 * camera and a QUALITY_HIGH profile for camera 0.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenCaptureStandIn.class, ScreenCaptureStandIn.Projection.class, ScannerThatCallsBack.class})
public class RecordTest {
	private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String AUDIO = "android.permission.RECORD_AUDIO";

	private UnityPlayerActivity game;

	@Before
	public void startGame() {
		game = UnityHost.start();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// The profile gives 4,000,000 bps H.264 at 30 fps and 1280x720 in MPEG-4, plus 128,000 bps
		// AAC at 44,100 Hz with 2 channels.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
	}

	/** The recording activity that the plug-in opened, and the consent it asks for. */
	private VideoRecordActivity recorder() {
		return UnityHost.open(game, VideoRecordActivity.class).get();
	}

	private static void consent(VideoRecordActivity activity, int result) {
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// The consent request reuses PERMISSION_CODE, the same code as the permission request
		// answered in permissionAndConsentAnswers.
		assertEquals(VideoRecordActivity.PERMISSION_CODE, asked.requestCode);
		shadowOf(activity).receiveResult(asked.intent, result, new Intent());
	}

	@Test
	public void recordingStartsOnConsentAndStops() {
		// With both permissions already held, no prompt is shown; the activity waits, unfinished,
		// for consent and finishes once it is given.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, AUDIO);
		VideoRecordActivity.StartRecord(null, false);
		VideoRecordActivity activity = recorder();
		assertFalse(activity.isFinishing());
		consent(activity, Activity.RESULT_OK);
		assertTrue(activity.isFinishing());

		// The no-argument StopRecord reports OnCompleted with the recording's own file name.
		VideoRecordActivity.StopRecord();
		assertEquals(Collections.singletonList("OnCompleted: " + VideoRecordActivity.GetFileName()),
				UnityHost.received("FASVideoMaker"));
	}

	@Test
	public void recordingIsCopiedToTheGallery() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		// The flag is static, so it is turned back on at the end of the test for the other tests.
		VideoRecordActivity.setAudioRecording(false);
		// The second argument true asks for a gallery copy. StopRecord(null) reopens the activity,
		// which copies the file on copyThread, so the test joins that thread before reading
		// messages.
		VideoRecordActivity.StartRecord(game, true);
		consent(recorder(), Activity.RESULT_OK);
		// the device's recorder writes the capture here
		byte[] capture = {7, 8, 9};
		// The bytes written here are what the copy must hold afterwards.
		Files.write(new File(VideoRecordActivity.GetFileName()).toPath(), capture);

		VideoRecordActivity.StopRecord(null);
		recorder();
		VideoRecordActivity.copyThread.join();

		List<String> received = UnityHost.received("FASVideoMaker");
		assertEquals(1, received.size());
		File copy = new File(received.get(0).substring("OnCompleted: ".length()));
		// The copy lands in a DCIM subfolder of external storage, and its path is the one reported
		// in OnCompleted.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/AppSteroid"), copy.getParentFile());
		assertArrayEquals(capture, Files.readAllBytes(copy.toPath()));
		VideoRecordActivity.setAudioRecording(true);
	}

	@Test
	public void permissionAndConsentAnswers() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		VideoRecordActivity.StartRecord(null, false);
		VideoRecordActivity activity = recorder();
		// audio is recorded, so the microphone is asked for too, and its refusal is a denial
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(AUDIO));
		// Unset answers stay 0, which is PERMISSION_GRANTED, so only the microphone is refused.
		int[] answers = new int[asked.length];
		answers[Arrays.asList(asked).indexOf(AUDIO)] = PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(VideoRecordActivity.PERMISSION_CODE, asked, answers);
		assertTrue(activity.isFinishing());
		assertEquals(Collections.singletonList("OnVideoRecording: PermissionDenied"), UnityHost.received("FASVideoMaker"));

		VideoRecordActivity.StartRecord(null, false);
		activity = recorder();
		// In the second round only WRITE is granted, and the answer carries the code of the last
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// the activity waits for the consent that the setup asked for
		assertFalse(activity.isFinishing());
		consent(activity, Activity.RESULT_CANCELED);
		assertTrue(activity.isFinishing());
		// Two messages in all: the earlier denial and the report of the cancelled consent.
		assertEquals(2, UnityHost.received("FASVideoMaker").size());
	}

	/** Stands in for the device's recorder when it is stopped before it has written a frame. */
	@Implements(MediaRecorder.class)
	public static class RecorderWithoutFrames extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// Throws from stop, as a recorder does when stopped before it has written a frame.
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = RecorderWithoutFrames.class)
	public void stopBeforeAnyFrameIsReportedAndFreesTheCapture() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, AUDIO);
		VideoRecordActivity.StartRecord(null, false);
		consent(recorder(), Activity.RESULT_OK);
		VideoRecordActivity.StopRecord();
		assertEquals(Collections.singletonList("OnVideoRecording: Error in stop video recording"),
				UnityHost.received("FASVideoMaker"));

		// the projection went with the failed stop, so the next recording asks for consent again
		VideoRecordActivity.StartRecord(null, false);
		consent(recorder(), Activity.RESULT_OK);
		VideoRecordActivity.StopRecord();
	}

	/** Stands in for the device's recorder when it refuses the screen's video size. */
	@Implements(MediaRecorder.class)
	public static class RecorderRefusingTheSize extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			// Throwing from prepare fails the setup, so the activity finishes as soon as it opens
			// and reports the setup error.
			throw new IllegalStateException("unsupported size");
		}
	}

	@Test
	@Config(shadows = RecorderRefusingTheSize.class)
	public void failedSetupIsReportedAndCloses() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, AUDIO);
		VideoRecordActivity.StartRecord(null, false);
		VideoRecordActivity activity = recorder();
		assertTrue(activity.isFinishing());
		assertEquals(Collections.singletonList("OnVideoRecording: Error in initial Setup For VideoRecord"),
				UnityHost.received("FASVideoMaker"));
	}
}
