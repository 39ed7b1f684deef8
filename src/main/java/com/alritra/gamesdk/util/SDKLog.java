/*
 * Writes every SDK message to logcat under the single tag AlritraSDK, at info, debug or error
 * level, optionally with a throwable's stack trace.
 */
package com.alritra.gamesdk.util;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class SDKLog {

    public static final String TAG = "AlritraSDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
