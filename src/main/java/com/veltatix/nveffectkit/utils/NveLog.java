/*
 * Thin static wrappers over android.util.Log's error and debug levels; no filtering or formatting
 * is added.
 */
package com.veltatix.nveffectkit.utils;

import android.util.Log;

/**
 * The kit's log, written through android.util.Log.
 */
public class NveLog {
    private NveLog() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
