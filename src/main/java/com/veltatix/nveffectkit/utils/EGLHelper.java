/*
 * Static GL error logging after an operation; the private constructor prevents instances.
 */
package com.veltatix.nveffectkit.utils;

import android.opengl.GLES20;

/**
 * GL error checks. They run on release paths too, so they only log and never throw.
 */
public class EGLHelper {
    private static final String TAG = "EGLHelper";

    private EGLHelper() {
    }

    /**
     * Logs every pending GL error after the given operation, which also clears them.
     */
    public static void checkGlError(String op) {
        int error;
        // glGetError returns and clears one flag per call, so the loop runs until GL_NO_ERROR; for
        // example GL_INVALID_VALUE logs as 0x501.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            NveLog.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
