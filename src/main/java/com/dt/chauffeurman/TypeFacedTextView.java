/*
 * Loads segoeuisl.ttf through TypefaceCache so all instances share one Typeface; the layout editor
 * skips the asset load because isInEditMode is true there.
 */
package com.dt.chauffeurman;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's font from assets/.
 */
public class TypeFacedTextView extends TextView {

	public TypeFacedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TypeFacedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			setTypeface(TypefaceCache.get(context.getAssets(), "segoeuisl.ttf"));
	}
}
