/*
 * Sends every message to Log.wtf under the fixed tag Txm.
 */
package com.dt.chauffeurman.utils;

import android.util.Log;

public class GenUtils {
    private static final String TAG = "Txm";
    public static void Log(String msg) {
        Log.wtf(TAG, msg);
    }
}
