package com.dordevo.sdk.unity;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's media scanner: each file scanned is called back with a media URI of
 * its own, as the device does once the file is in the media store.
 */
@Implements(MediaScannerConnection.class)
public class ScannerThatCallsBack {
	/**
	 * Counts every scan in the run; the latest URI handed out ends in this number, and ShareTest
	 * reads it back.
	 */
	static int scanned;

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			// Pre-increment, so the first scan gets .../1 and each later one the next number.
			callback.onScanCompleted(path, Uri.parse("content://media/external/file/" + ++scanned));
		}
	}
}
