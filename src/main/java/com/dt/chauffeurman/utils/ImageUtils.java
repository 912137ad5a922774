/*
 * Renders a laid-out view into an ARGB_8888 bitmap of its current size, compresses it at quality
 * 100, recycles the bitmap and returns the bytes; a view not yet laid out has zero size, which
 * createBitmap rejects.
 */
package com.dt.chauffeurman.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

	/** The view drawn into a bitmap and compressed in the given format. */
	public static byte[] loadAndCompressBitmapFromView(View view, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
