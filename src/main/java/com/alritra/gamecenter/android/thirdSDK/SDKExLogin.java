package com.alritra.gamecenter.android.thirdSDK;

import com.alritra.gamesdk.login.model.data.LoginConfig;

import java.util.ArrayList;

/**
 * A channel SDK that offers sub login types of its own.
 */
public interface SDKExLogin {
    ArrayList<LoginConfig.SdkInfo> getExLoginType();
}
