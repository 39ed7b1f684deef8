package com.alritra.gamesdk.log.gasdk;

import android.util.Log;

import com.barton.log.builder.ParamsBuilder;
import com.barton.log.ebarton.EventType;

/**
 * The event log. Its server is outside: each tracked event is written to the log as one line
 * with its params.
 */
public class GASDKMnanger {

    public static final String TAG = "GASDK";

    private static final GASDKMnanger ins = new GASDKMnanger();

    public static GASDKMnanger getGASDK() {
        return ins;
    }

    public void track(String event, ParamsBuilder params) {
        Log.i(TAG, event + " " + params);
    }

    public void track(EventType type, String event, ParamsBuilder params) {
        Log.i(TAG, type + " " + event + " " + params);
    }
}
