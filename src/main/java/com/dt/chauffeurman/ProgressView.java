/*
 * An ImageView that spins its image with the rotate animation, in a fixed number of discrete steps
 * instead of smoothly. Frame count and duration come from the ProgressView styled attributes,
 * defaulting to 12 and 1000 ms. The layout editor skips the animation, and the context-only
 * constructor never starts one.
 */
package com.dt.chauffeurman;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class ProgressView extends ImageView {
	
	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if ( !isInEditMode() ) {
			// Load attributes
			setAnimation(attrs);
		}
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if ( !isInEditMode() ) {
			// Load attributes
			setAnimation(attrs);
		}
	}

	public ProgressView(Context context) {
		super(context);
	}
	

	private void setAnimation(AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressView);
		
		// attribute indices 0 and 1: frame count and duration
		int frameCount = a.getInt(0, 12);
		int duration = a.getInt(1, 1000);
		
		a.recycle(); // release the typed array
		
		setAnimation(frameCount, duration);
	}

	public void setAnimation(final int frameCount, int duration) {
		// Load rotation animation
		Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
		
		// Set duration
		rotation.setDuration(duration);
		
		// Interpolate on frame count
		Interpolator inter = new Interpolator() {
			
			@Override
			public float getInterpolation(float input) {
				// Rounds progress down to whole frames. With 12 frames, input 0.55 gives
				// floor(6.6) = 6, so 6/12 = 0.5, and the rotation jumps in twelfth-turn steps.
				return (float) Math.floor(input * frameCount) / frameCount;
			}
		};
		
		rotation.setInterpolator(inter);
		
		startAnimation(rotation);
	}
}
