/*
 * One process-wide, insertion-ordered map from listing type to login SDK, filled by SDKs such as
 * WeiXinPaySDK; every method locks the instance.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKLogin;
import com.alritra.gamesdk.util.SDKLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The login SDKs, by the type they are listed under. The SDKs register themselves.
 */
public class LoginSDKs {

    private static final LoginSDKs ins = new LoginSDKs();

    private final LinkedHashMap<String, SDKLogin> sdks = new LinkedHashMap<>();

    public static LoginSDKs get() {
        return ins;
    }

    public synchronized void regist(String type, SDKLogin sdk) {
        SDKLog.i("regist login sdk ==>type:[" + type + "]");
        sdks.put(type, sdk);
    }

    public synchronized SDKLogin getSDK(String type) {
        return sdks.get(type);
    }

    /**
     * Keys come in first-registration order, and re-registering a type keeps its place; the copy
     * lets callers iterate without holding the lock.
     */
    public synchronized List<String> getKeys() {
        return new ArrayList<>(sdks.keySet());
    }
}
