/*
 * Keeps each loaded Typeface by file name for the life of the process; get is synchronized so two
 * threads cannot both load the same font, and the AssetManager is used only on a name's first
 * call.
 */
package com.dt.chauffeurman;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * One Typeface per font file in assets/.
 */
public class TypefaceCache {
	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	public static synchronized Typeface get(AssetManager assets, String fileName) {
		Typeface typeface = cache.get(fileName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(assets, fileName);
			cache.put(fileName, typeface);
		}
		return typeface;
	}
}
