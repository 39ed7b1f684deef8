package com.alritra.gamesdk.log;

import android.util.Log;

/**
 * The SDK's step reports. The event-log server is outside: each report is written to the log.
 */
public class LogManager {

    public static final String TAG = "AlritraLog";

    private static final LogManager ins = new LogManager();

    public static LogManager getInstance() {
        return ins;
    }

    public void init() {
        Log.i(TAG, "log init");
    }

    public void reportLog(String step) {
        Log.i(TAG, "report step=" + step);
    }
}
