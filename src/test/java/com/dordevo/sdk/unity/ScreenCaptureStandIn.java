package com.dordevo.sdk.unity;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the device's screen-capture service: a granted consent gives a projection, and
 * the projection mirrors into a virtual display of the display manager.
 */
@Implements(MediaProjectionManager.class)
public class ScreenCaptureStandIn {

	@Implementation
	protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
		// The result code and data are ignored, so even a refused consent gives a projection here.
		return Shadow.newInstanceOf(MediaProjection.class);
	}

	/** The projection that the consent gives. */
	@Implements(MediaProjection.class)
	public static class Projection {

		@Implementation
		protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
				Surface surface, VirtualDisplay.Callback callback, Handler handler) {
			DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
			// The display manager takes flags after the surface, the reverse of the projection's
			// order; the callback and handler are dropped, so no display callbacks arrive.
			return displays.createVirtualDisplay(name, width, height, dpi, surface, flags);
		}

		/**
		 * Empty: stopping leaves the virtual display made above in place.
		 */
		@Implementation
		protected void stop() {
		}
	}
}
