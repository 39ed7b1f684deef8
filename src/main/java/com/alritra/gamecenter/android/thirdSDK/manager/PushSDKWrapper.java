package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamesdk.util.SDKLog;

/**
 * Starts push for the push channels created. No push channel ships with this app.
 */
public class PushSDKWrapper {

    private static final PushSDKWrapper ins = new PushSDKWrapper();

    public static PushSDKWrapper get() {
        return ins;
    }

    public void init() {
        SDKLog.i("push: no push channel created");
    }
}
