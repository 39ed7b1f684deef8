/*
 * Process-wide setup for the SDKs and the game plugin. The SDK manager gets the base context in
 * attachBaseContext before anything else. onCreate then initialises the game utilities, the SDK
 * manager, its aid and name space, and the plugin, in that order. Configuration changes are
 * forwarded to the SDK manager.
 */
package com.alritra.main;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.gameutil.GameUtil;
import com.alritra.plugin.FishPlugin;

/**
 * The app: creates the channel SDKs and reports the device.
 */
public class GameApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ThirdSDKManager.getIns().onAttachBaseContext(base, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GameUtil.init();
        ThirdSDKManager.getIns().init(this);
        ThirdSDKManager.getIns().initAidAndNameSpace();
        FishPlugin.getInstance().onApplicationCreate(this);
        // The device-id calls run on a new thread, so onCreate does not wait on them; they still
        // run one after another in the order shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SDKWrapper.getInstance().getDeviceId();
                ThirdSDKManager.getIns().downDeviceId();
                ThirdSDKManager.getIns().registerDeviceId();
            }
        }).start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThirdSDKManager.getIns().onConfigurationChanged(newConfig);
    }
}
