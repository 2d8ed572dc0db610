/*
 * Records the device screen to an MP4 for a Unity game through a MediaProjection virtual display
 * that draws into a MediaRecorder surface, and reports results to a Unity game object through
 * UnitySendMessage. The static entry points set a static mode and then launch this activity, and
 * onCreate dispatches on that mode. All recorder and projection state is static, so it outlives
 * each short-lived activity instance. Starting runs through the permission checks, recorder
 * preparation and the system screen-capture consent, then onActivityResult attaches the display
 * and starts the recorder. Stopping either ends the recorder in place, or shows a spinner while
 * the file is copied into DCIM on a background thread and scanned into the media store.
 */
package com.dordevo.sdk.unity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves as a short-lived host: each step that needs an Activity (permission dialogs, the consent
 * result, the gallery spinner) launches a new instance, and most paths finish that instance once
 * their step is done.
 */
@SuppressLint("InlinedApi")
public class VideoRecordActivity extends Activity {
	public static final String LOG_MODULE = "VideoRecordActivity";
	/**
	 * Set in onCreate to the newest instance. startMediaProjection finishes it and GetFileName
	 * falls back to it, so it is null until the activity has been created once.
	 */
	public static VideoRecordActivity instance;
	/**
	 * Background copy started by the latest gallery stop; it is kept so that a later stop can
	 * interrupt it.
	 */
	public static Thread copyThread;

	/**
	 * Receiver of every UnitySendMessage call: results arrive as OnCompleted with a path, and
	 * failures arrive as OnVideoRecording with a message.
	 */
	public static String gameObjectName = "FASVideoMaker";
	private static final int RECORD_START = 0;
	private static final int RECORD_STOP = 1;
	private static final int RECORD_STOP_ADD_TO_GALLERY = 2;
	public static final int PERMISSION_CODE = 1;
	/**
	 * Read by onCreate, so the static entry points set it before launching the activity. It starts
	 * at 0, which is RECORD_START.
	 */
	private static int RECORD_MODE;
	/**
	 * These defaults hold only until setWidthAndHeightValues reads the real screen size; both the
	 * recorder frame and the virtual display use these values.
	 */
	private static int DISPLAY_WIDTH = 480;
	private static int DISPLAY_HEIGHT = 640;
	private static MediaProjectionManager mProjectionManager;
	private static MediaProjection mMediaProjection;
	private static VirtualDisplay mVirtualDisplay;
	private static MediaRecorder mMediaRecorder;
	private static Display display;
	/**
	 * True only from the recorder start in startMediaProjection until the first line of either
	 * stop method.
	 */
	private static boolean isRecording;
	private static int mScreenDensity;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Raw recording path set during setup. It is the source of the gallery copy and the payload of
	 * OnCompleted after a plain stop.
	 */
	static String fileName;

	public static boolean addToRoll;
	/**
	 * Read when recording starts, so a change takes effect on the next start and decides which
	 * permissions are requested.
	 */
	public static boolean audioRecording = true;


	private static String[] PERMISSIONS_STORAGE = { "android.permission.READ_EXTERNAL_STORAGE",
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.RECORD_AUDIO"			
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The static mode picks the step. The spinner layout is built only for the gallery stop,
		// because that path keeps the activity visible while the file is copied.
		if (RECORD_MODE == RECORD_START) {
			startVideoRecording(instance);
		} else if (RECORD_MODE == RECORD_STOP) {
			stopVideoRecording();
		} else if (RECORD_MODE == RECORD_STOP_ADD_TO_GALLERY) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(lp);
			layout.setGravity(Gravity.CENTER);

			ProgressBar progress = new ProgressBar(this);

			layout.addView(progress);

			setContentView(layout);

			// The copy runs off the UI thread, so onCreate returns and the spinner shows until the
			// copy thread finishes the activity.
			stopVideoRecordingAddToGallery();

		}
	}

	// Use this method to start recording the screen.
	public static void StartRecord(Activity activity, boolean addToCameraRoll) {
		VideoRecordActivity.addToRoll = addToCameraRoll;
		RECORD_MODE = RECORD_START;
		Intent intent;

		// With no activity, Unity's current activity starts this one on its UI thread; with an
		// activity given, the start happens on the calling thread.
		if (activity == null) {
			final Activity unityActivity = UnityPlayer.currentActivity;
			unityActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(),
							VideoRecordActivity.class);
					UnityPlayer.currentActivity.startActivity(intent);
				}
			});
		} else {
			intent = new Intent(activity, VideoRecordActivity.class);
			activity.startActivity(intent);
		}

	}

	// Use this method to stop recording the screen
	public static void StopRecord(Activity act) {
		// The non-gallery branch stops the recorder directly, with no activity launched and no
		// isRecording check, unlike the no-argument StopRecord.
		if (VideoRecordActivity.addToRoll) {
			StopRecordAndAddToCameraRoll(act);
		} else {
			stopVideoRecording();
		}
	}

	public static void StopRecord() {
		// Does nothing when no recording is running, so a second call sends no message.
		if (isRecording()) {
			RECORD_MODE = RECORD_STOP;
			stopVideoRecording();
		}
	}

	// Use this method to stop recording the screen and store the video in gallery.
	public static void StopRecordAndAddToCameraRoll(Activity activity) {
		// Acts only while recording. The stop itself happens in the launched activity's onCreate.
		if (isRecording()) {
			RECORD_MODE = RECORD_STOP_ADD_TO_GALLERY;
			Intent intent;

			if (activity == null) {
				final Activity unityActivity = UnityPlayer.currentActivity;
				unityActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(),
								VideoRecordActivity.class);
						UnityPlayer.currentActivity.startActivity(intent);
					}
				});
			} else {
				intent = new Intent(activity, VideoRecordActivity.class);
				activity.startActivity(intent);
			}

		}

	}

	//Use this method to get the full path of the file were video is saved. 
	public static  String GetFileName(Activity context) { 
		// Always returns the fixed capture path in app-specific storage, not the gallery copy.
		// With a null argument it relies on instance having been set by onCreate.
		return context != null ? getFilePath(context) : getFilePath(VideoRecordActivity.instance);
	}

	public static String GetFileName() { 
		return GetFileName(VideoRecordActivity.instance);
	}

	@SuppressLint("NewApi")
	private static void startVideoRecording(Activity context) {
		try {
			// MediaProjection needs API 21, and older versions get an incompatibility message.
			// From API 23 runtime permissions are checked first, and the microphone counts only
			// when audio is recorded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Log.d(LOG_MODULE, "Screen capture started");                
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (CheckWriteExternalStorage() && (!audioRecording || context.checkCallingOrSelfPermission(
							Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
						initialSetupForVideoRecord(context);
					} else {
						Log.d(LOG_MODULE, "No proper permission available");
						// Write permission is asked for here, with the microphone when audio is
						// recorded; once granted, onRequestPermissionsResult runs the setup.
						context.requestPermissions(audioRecording ? PERMISSIONS_STORAGE
								: new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, VideoRecordActivity.PERMISSION_CODE);
					}
				} else {
					initialSetupForVideoRecord(context);
				}
			} else {
				Log.d(LOG_MODULE, "Incompatible OS version");
				UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Incompatible OS version");
			}
		} catch (Exception er) {
			Log.e(LOG_MODULE, "Error in start video recording: " + er.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Error in start video recording");
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void stopVideoRecording() {
		try {

			// Cleared before stop, so the flag is false even when stop throws.
			isRecording = false;
			// After release this recorder cannot be used again; the next start builds a new one.
			mMediaRecorder.stop();
			mMediaRecorder.reset();
			mMediaRecorder.release();
			Log.d(LOG_MODULE, "Recording Stopped");
			// An empty string is sent if no setup ever set fileName.
			UnityPlayer.UnitySendMessage(gameObjectName, "OnCompleted", fileName == null ? "" : fileName);
		} 
		catch (IllegalStateException e) {
			Log.e(LOG_MODULE, "Error in stop video recording: " + e.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Error in stop video recording");
		} catch (NullPointerException ne) {
			Log.e(LOG_MODULE, "Caught null pointer exception in stopVideoRecording: " + ne.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Caught null pointer exception in stopVideoRecording");
		} catch (RuntimeException re) {
			// The recorder throws this when it is stopped before it has written any frame.
			Log.e(LOG_MODULE, "Error in stop video recording: " + re.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Error in stop video recording");
		} finally {
			// Released even when stop throws, so that the next start asks for consent again.
			releaseCapture();
		}

	}



	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void releaseCapture() {
		// Reverse order of creation: the virtual display made from the projection is released
		// before the projection stops. The manager is fetched again at the next setup.
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
			mVirtualDisplay = null;
		}
		mProjectionManager = null;
		if (mMediaProjection != null) {
			mMediaProjection.stop();
			mMediaProjection = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void stopVideoRecordingAddToGallery() {
		try {
			// Unlike the plain stop, success sends nothing here; OnCompleted comes from the scan
			// callback with the copy's path.
			isRecording = false;
			mMediaRecorder.stop();
			mMediaRecorder.reset();
			mMediaRecorder.release();
			Log.d(LOG_MODULE, "Recording Stopped");
		} 
		catch (IllegalStateException e) {
			Log.e(LOG_MODULE, "Error in stop video recording: " + e.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Error in stop video recording");
		} catch (NullPointerException ne) {
			Log.e(LOG_MODULE, "Caught null pointer exception in stopVideoRecording: " + ne.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Caught null pointer exception in stopVideoRecording");
		} catch (RuntimeException re) {
			// The recorder throws this when it is stopped before it has written any frame.
			Log.e(LOG_MODULE, "Error in stop video recording: " + re.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Error in stop video recording");
		} finally {
			// Released even when stop throws, so that the next start asks for consent again.
			releaseCapture();
		}


		// A copy still running from an earlier stop is interrupted; that thread checks the flag
		// after each 16 KB write, then closes its streams and finishes its own activity.
		if (copyThread != null) {
			copyThread.interrupt();
		}

		copyThread = new Thread() {
			// the activity with the spinner of this stop; a later stop opens another
			final Activity activity = instance;

			public void run()  {
				// The destination is DCIM/AppSteroid under shared external storage; mkdirs creates
				// any missing folders and leaves existing ones as they are.
				File rootsd = Environment.getExternalStorageDirectory();
				String copiedFilePath = rootsd.getAbsolutePath() 
						+ File.separator + "DCIM" + File.separator + "AppSteroid";
				File destFile = new File(copiedFilePath);
				destFile.mkdirs();
				// Millisecond names keep copies apart: a stop at millisecond 1234 gives
				// as1234.mp4, while the source path is the same on every start.
				destFile = new File(copiedFilePath, "as"+String.valueOf(System.currentTimeMillis()).concat(".mp4")); 

				final String outFileName = destFile.getAbsolutePath();  
				InputStream oInStream = null;
				OutputStream oOutStream = null;
				try {
					// A missing source throws FileNotFoundException, an IOException, so it is
					// reported as "Memory full" like a failed write.
					File srcFile = new File(fileName);
					oInStream = new FileInputStream(srcFile);
					oOutStream = new FileOutputStream(destFile);
					byte[] oBytes = new byte[16 * 1024];
					BufferedInputStream oBuffInputStream = new BufferedInputStream ( oInStream );
					int nLength;
					// Copies in chunks of up to 16 KB until read returns -1 at end of file.
					while ((nLength = oBuffInputStream.read(oBytes)) > 0) {
						oOutStream.write(oBytes, 0, nLength);
						if (isInterrupted()) {
							// Close the streams
							oInStream.close();
							oOutStream.close();
							oBuffInputStream.close();
							activity.finish();
							return;
						}
					}
					// Close the streams
					oInStream.close();
					oOutStream.close();
					oBuffInputStream .close();

					// The scan adds the copy to the media store. Unity gets the copy's path, and
					// the spinner activity finishes, only once the scan completes.
					MediaScannerConnection.scanFile(activity, new String[] { destFile.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {     @Override
						public void onScanCompleted(String path, Uri uri) {
						UnityPlayer.UnitySendMessage(gameObjectName, "OnCompleted", outFileName);
						activity.finish();
					}
					});
				} catch (IOException e){
					// Every failure reports to Unity and finishes the spinner activity.
					UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Memory full");
					Log.e(LOG_MODULE, "IO Exception:" + e.getMessage());
					activity.finish();
				} catch (Exception e) {
					UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Android error");
					Log.e(LOG_MODULE, "Exception:" + e.getMessage());
					activity.finish();
				} finally {
					// Closed on every way out; closing a stream twice does nothing.
					try {
						if (oInStream != null) {
							oInStream.close();
						}
						if (oOutStream != null) {
							oOutStream.close();
						}
					} catch (IOException e) {
						Log.e(LOG_MODULE, "IO Exception:" + e.getMessage());
					}
				}

			}
		};
		copyThread.start();
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void initialSetupForVideoRecord(Activity activity) {
		try {
			setWidthAndHeightValues(activity);
			// A new recorder is built on each start, because both stop methods release the
			// previous one.
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			// The QUALITY_HIGH profile is tried first, and camera 0's low-quality profile is used
			// if that gives null. Only the profile's encoding settings matter, because its frame
			// size is replaced by the screen size.
			CamcorderProfile cProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			if (cProfile == null)
			{
				cProfile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
			}

			cProfile.videoFrameWidth = DISPLAY_WIDTH;
			cProfile.videoFrameHeight = DISPLAY_HEIGHT;
			// setProfile also applies the profile's audio settings, so it is used only after a
			// microphone source is set. Without audio, the video fields are applied one by one,
			// with the output format first as the recorder requires.
			if (audioRecording) {
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder.setProfile(cProfile);
			} else {
				mMediaRecorder.setOutputFormat(cProfile.fileFormat);
				mMediaRecorder.setVideoEncoder(cProfile.videoCodec);
				mMediaRecorder.setVideoEncodingBitRate(cProfile.videoBitRate);
				mMediaRecorder.setVideoFrameRate(cProfile.videoFrameRate);
				mMediaRecorder.setVideoSize(cProfile.videoFrameWidth, cProfile.videoFrameHeight);
			}
			// The output file must be set before prepare; fileName keeps the same path for the
			// stop and copy code.
			mMediaRecorder.setOutputFile(getFilePath(activity));
			fileName = getFilePath(activity);
			try {
				// prepare has to succeed before startMediaProjection, because the recorder's input
				// surface is available only after it.
				mMediaRecorder.prepare();
			} catch (IllegalStateException e) {
				Log.e(LOG_MODULE, "Caught illegal state exception: " + e.getMessage());
				throw e;
			} catch (IOException e) {
				Log.e(LOG_MODULE, "Caught i/o exception: " + e.getMessage());
				throw e;
			}
			mProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// Consent is requested only when no projection is active. The result returns to
			// onActivityResult under PERMISSION_CODE, the same code the runtime permission request
			// uses.
			if (mMediaProjection == null) {
				activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
			}
		} catch (IllegalStateException ie) {
			Log.e(LOG_MODULE, "Error in initial Setup For VideoRecord: " + ie.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Error in initial Setup For VideoRecord");
			activity.finish();
		} catch (Exception e2) {
			Log.e(LOG_MODULE, "Error in initial Setup For VideoRecord: " + e2.getMessage());
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "Error in initial Setup For VideoRecord");
			activity.finish();
		}
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void startMediaProjection(Activity activity, int resultCode, Intent data) {
		// Density comes from the real display, so the virtual display renders at the same dpi.
		// With AUTO_MIRROR and the recorder's surface as its target, the screen contents go
		// straight to the encoder.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenDensity = metrics.densityDpi;
		mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
		mVirtualDisplay = mMediaProjection.createVirtualDisplay("RecordActviity", DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);

		// Recording begins only now, after consent. Finishing the instance returns to the game
		// while recording goes on in the static state.
		mMediaRecorder.start();
		isRecording = true;
		instance.finish();
	}

	private static boolean isRecording() {
		return isRecording;
	}


	private static String getFilePath(Activity activity) {
		// App-specific external storage is used, and the folder is created if it is missing. The
		// name is fixed, so each start writes to the same capture.mp4.
		final String directory = activity.getExternalFilesDir(null).toString();
		File mDir = new File (directory);
		if (!mDir.isDirectory()){
			mDir.mkdirs();
		}
		final File file = new File(activity.getExternalFilesDir(null), "capture.mp4");


		Log.d(LOG_MODULE, "File path:" + file.toString());
		return file.toString();

	}


	private static void setWidthAndHeightValues(Activity activity) {
		// With a null activity, the 480 by 640 defaults or the last measured size stay in place.
		if (activity != null) {
			display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			DISPLAY_WIDTH = size.x;
			DISPLAY_HEIGHT = size.y;

		}
	}



	public static void setAudioRecording(boolean audioRecording) {
		VideoRecordActivity.audioRecording = audioRecording;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The consent request and the runtime permission request share PERMISSION_CODE; only the
		// consent result arrives here.
		if (requestCode != PERMISSION_CODE) {
			Log.i(LOG_MODULE, "Unknown request code: " + requestCode);
			return;
		}
		// Denied consent sends PermissionDenied and closes the activity without starting the
		// recorder.
		if (resultCode != RESULT_OK) {
			Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
			UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "PermissionDenied");
			this.finish();
			return;
		}
		startMediaProjection(this, resultCode, data);
	}


	/**
	 * Back is ignored, so the user cannot close the activity while consent is pending or the copy
	 * spinner is showing.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case VideoRecordActivity.PERMISSION_CODE: {
			// The setup runs only when every permission asked for was granted, and an empty array
			// counts as a denial.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			if (granted) {
				initialSetupForVideoRecord(this);
			} else {
				UnityPlayer.UnitySendMessage(gameObjectName, "OnVideoRecording", "PermissionDenied");
				// finishActivity closes any activity this one started with that request code, and
				// then this activity finishes.
				instance.finishActivity(requestCode);
				super.finish();

			}
			// After a grant the activity stays: the screen capture request from the setup comes
			// back through onActivityResult, which finishes it.
			return;
		}
		}

	}

	/**
	 * Below API 23 permissions are granted at install time, so true is returned. From API 23 the
	 * check goes through Unity's current activity, which must be set.
	 */
	public static boolean CheckWriteExternalStorage() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			int res = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission);
			canWrite = (res == PackageManager.PERMISSION_GRANTED);
		}
		return canWrite;
	}
}
