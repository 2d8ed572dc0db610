package com.dordevo.sdk.unity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Cuts icons to shape: the mask is drawn first, then the bitmap is drawn through it (SRC_IN), so
 * everything outside the mask stays transparent.
 */
public class ImageHelper {

	/**
	 * A copy of the bitmap with corners of the given radius cut away.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Rect whole = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(whole.width(), whole.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The mask must be drawn before drawThroughMask sets SRC_IN, because SRC_IN keeps the
		// bitmap only where mask pixels already exist.
		canvas.drawRoundRect(new RectF(whole), radius, radius, paint);
		drawThroughMask(canvas, bitmap, whole, whole, paint);
		return output;
	}

	/**
	 * The largest centred circle of the bitmap, on a transparent square.
	 */
	public static Bitmap getCircledBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - size) / 2;
		// For a 300 x 200 bitmap, size is 200, left is 50 and top is 0, so the middle 200 x 200
		// square is used.
		int top = (bitmap.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		drawThroughMask(canvas, bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * This sets SRC_IN on the caller's paint and leaves it set, so the mask has to be drawn before
	 * this call.
	 */
	private static void drawThroughMask(Canvas canvas, Bitmap bitmap, Rect from, Rect to, Paint paint) {
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, from, to, paint);
	}
}
