/*
 * Draws a horizontal red stroke on a 100 by 50 signature pad with two touch events, compresses the
 * pad through ImageUtils and decodes the bytes back. Native graphics mode is needed so pixels are
 * really drawn and read.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dt.chauffeurman.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureImageTest {

    @Test
    public void bytesAreAPngOfTheDrawnPad() {
        SignatureView pad = new SignatureView(RuntimeEnvironment.getApplication(), null, Color.RED);
        pad.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // Measure and layout give the pad its 100 by 50 size before drawing; without them the view
        // would have no size to render.
        pad.layout(0, 0, 100, 50);
        long t = SystemClock.uptimeMillis();
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 25, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 90, 25, 0));

        byte[] png = ImageUtils.loadAndCompressBitmapFromView(pad, Bitmap.CompressFormat.PNG);
        // The first two bytes must match the start of the PNG file signature.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(100, image.getWidth());
        assertEquals(50, image.getHeight());
        // The stroke along y = 25 crosses x = 50, so that pixel is red. A pixel at y = 5 is off
        // the stroke and must be fully transparent, so undrawn areas come out clear.
        assertEquals(Color.RED, image.getPixel(50, 25));
        assertEquals(0, Color.alpha(image.getPixel(50, 5)));
    }
}
