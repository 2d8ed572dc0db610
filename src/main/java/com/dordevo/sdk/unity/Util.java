/*
 * Static helpers called from Unity: loading a native library with a 1/0 result, reading the
 * default locale, shrinking a video and reporting the output path to a Unity object, reading a
 * video's duration, and reading the device API level.
 */
package com.dordevo.sdk.unity;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;

public class Util {

	/**
	 * Returns 1 on success and 0 only for UnsatisfiedLinkError; any other error is thrown to the
	 * caller.
	 */
	public static int loadLibrary(String name){
		Log.d("Unity", "loadLibraries called. " + name);
		try{
			System.loadLibrary(name);
			Log.d("Unity", "Load native library success: " + name);
			return 1;
		}catch(UnsatisfiedLinkError e){
			Log.d("Unity", "Could not load native library: " + name + " " + e.getMessage());
			return 0;
		}
	}

	public Util(){}

	public static String GetLocale()
	{
		// Gives language and country joined by an underscore, e.g. "en_US".
		return Locale.getDefault().toString();
	}


	public static void ChangeResolution(String filePath,int width,int height)
	{
		try
		{
		File videoFile=new File(filePath);
		VideoResolutionChanger changer=new VideoResolutionChanger();
		changer.mWidth=width;
		changer.mHeight=height;

		String path=changer.changeResolution(videoFile);

		UnityPlayer.UnitySendMessage("FASVideoShrinkObserver", "OnVideoShrinkCompleted",path);
		}
		catch(Throwable e)
		{
			// Any failure, including errors, is reported as an empty path, so the Unity receiver
			// must treat "" as failure.
			UnityPlayer.UnitySendMessage("FASVideoShrinkObserver", "OnVideoShrinkCompleted","");
		}
	}

	/**
	 * Returns milliseconds, or 0 if the file can't be opened or the duration is missing or not a
	 * number.
	 */
	public static long GetVideoDuration(String videoPath)
	{
		long duration=0;
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try
		{
			mediaMetadataRetriever.setDataSource(
					UnityPlayer.currentActivity.getApplicationContext(), Uri.fromFile(new File(videoPath)));

			String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			duration=Long.parseLong(durationStr);
		}
		catch(Exception e)
		{}
		finally
		{
			try
			{
				// Done in finally so the retriever is released on failure too; errors from release
				// are ignored.
				mediaMetadataRetriever.release();
			}
			catch(Exception e)
			{}
		}

		return duration;
	}


	public static int GetAndroidVersion()
	{

	    // The API level as an integer, e.g. 30 on Android 11.
	    return Build.VERSION.SDK_INT;
	}



}
