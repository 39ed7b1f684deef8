package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * A channel SDK. ThirdSDKManager creates each one listed in alritra_all_sdk through its no-arg
 * constructor and hands it the application's and activity's life cycle.
 */
public abstract class SDK {

    public void onAttachBaseContext(Context context, Application application) {
    }

    public void onApplicationCreate(Application application) {
    }

    public void onActivityCreate(Activity activity) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
