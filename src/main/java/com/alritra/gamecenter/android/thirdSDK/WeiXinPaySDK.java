/*
 * Plugs WeChat into the channel-SDK life cycle: when the application is created it makes a CWeiXin
 * with the application and registers itself under weixinPay, and each login request is passed to
 * CWeiXin's instance.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Application;

import com.alritra.gamecenter.android.third.CWeiXin;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamesdk.event.data.LoginEventData;

/**
 * WeChat login, share and pay, listed in alritra_all_sdk as weixinPay.
 */
public class WeiXinPaySDK extends SDK implements SDKLogin {

    public static String sdkName = "weixinPay";

    @Override
    public void onApplicationCreate(Application application) {
        new CWeiXin(application);
        LoginSDKs.get().regist(sdkName, this);
    }

    @Override
    public void login(LoginEventData.Login login) {
        CWeiXin.getInstance().login(login);
    }
}
