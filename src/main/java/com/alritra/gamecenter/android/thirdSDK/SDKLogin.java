package com.alritra.gamecenter.android.thirdSDK;

import com.alritra.gamesdk.event.data.LoginEventData;

/**
 * A channel SDK that logs the user in.
 */
public interface SDKLogin {
    void login(LoginEventData.Login login);
}
