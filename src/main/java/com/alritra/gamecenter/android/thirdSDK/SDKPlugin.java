package com.alritra.gamecenter.android.thirdSDK;

import android.app.Application;

/**
 * A channel SDK that runs as a plug-in; onPluginCreate returns true when the host must refresh.
 */
public interface SDKPlugin {
    boolean onPluginCreate(Application application);
}
