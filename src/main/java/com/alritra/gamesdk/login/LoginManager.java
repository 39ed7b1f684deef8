/*
 * Ends logins by forwarding the outcome as a code to every login listener in SDKCallBacks: 0 for
 * success, the caller's code for failure, 3 for logout.
 */
package com.alritra.gamesdk.login;

import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.util.SDKLog;

/**
 * Ends logins: each outcome reaches every login listener of SDKCallBacks.
 */
public class LoginManager {

    public static final int LOGOUT = 3;

    private static final LoginManager ins = new LoginManager();

    public static LoginManager getInstance() {
        return ins;
    }

    public void loginSuccess(String msg, LoginEventData.Login login) {
        SDKLog.i("login success:" + (login != null ? login.sdkName : ""));
        SDKCallBacks.getIns().onLoginCallback(0, msg);
    }

    public void loginFailed(int code, String msg, LoginEventData.Login login) {
        SDKLog.i("login failed:" + code + " " + msg);
        // The code is passed on unchanged, so a failure given code 0 or 3 reaches listeners as a
        // success or as a logout.
        SDKCallBacks.getIns().onLoginCallback(code, msg);
    }

    public void logout() {
        SDKCallBacks.getIns().onLoginCallback(LOGOUT, "logout");
    }
}
