/*
 * One process-wide list of plug-in SDKs kept in registration order; getAll hands out a snapshot,
 * so callers can walk it while others register.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import com.alritra.gamecenter.android.thirdSDK.SDKPlugin;
import com.alritra.gamesdk.util.SDKLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in SDKs, in the order they registered.
 */
public class PluginSDKs {

    private static final PluginSDKs ins = new PluginSDKs();

    private final List<SDKPlugin> sdks = new ArrayList<>();

    public static PluginSDKs get() {
        return ins;
    }

    /**
     * There is no duplicate check, so registering the same SDK twice lists it twice.
     */
    public synchronized void regist(SDKPlugin sdk) {
        SDKLog.i("regist plugin sdk ==>[" + sdk.getClass().getSimpleName() + "]");
        sdks.add(sdk);
    }

    public synchronized List<SDKPlugin> getAll() {
        return new ArrayList<>(sdks);
    }
}
