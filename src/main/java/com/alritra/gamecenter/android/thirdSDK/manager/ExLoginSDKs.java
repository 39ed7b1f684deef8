/*
 * Keeps one process-wide map from listing type to sub-login SDK; both calls lock the instance, so
 * threads may register and look up at once.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKExLogin;
import com.alritra.gamesdk.util.SDKLog;

import java.util.HashMap;

/**
 * The SDKs with sub login types, by the type they are listed under.
 */
public class ExLoginSDKs {

    private static final ExLoginSDKs ins = new ExLoginSDKs();

    private final HashMap<String, SDKExLogin> sdks = new HashMap<>();

    public static ExLoginSDKs get() {
        return ins;
    }

    /**
     * A later registration under the same type replaces the earlier one; getSDK returns null for a
     * type never registered.
     */
    public synchronized void regist(String type, SDKExLogin sdk) {
        SDKLog.i("regist ex login sdk ==>type:[" + type + "]");
        sdks.put(type, sdk);
    }

    public synchronized SDKExLogin getSDK(String type) {
        return sdks.get(type);
    }
}
