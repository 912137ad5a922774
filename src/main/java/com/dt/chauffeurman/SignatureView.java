/*
 * Accumulates every stroke in one Path: a touch down starts a new subpath, and move and up events
 * extend it, mark isdrawn and redraw. clear empties the path but leaves isdrawn as it was.
 */
package com.dt.chauffeurman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pad that draws the finger's strokes in one colour.
 */
public class SignatureView extends View {
	public boolean isdrawn = false;
	private final Paint paint = new Paint();
	private final Path path = new Path();

	public SignatureView(Context context, AttributeSet attrs, int color) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5f);
	}

	public void clear() {
		path.reset();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			// Returning true on down is what makes the view receive the move and up events that
			// follow.
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			path.lineTo(event.getX(), event.getY());
			isdrawn = true;
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
