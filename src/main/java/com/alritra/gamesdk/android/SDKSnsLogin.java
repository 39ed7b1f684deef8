/*
 * Turns a channel's login code into a server login. It builds a query from the caller's params
 * plus code, extra, client id and device id, and sends a GET to v4/login/sns off the main thread.
 * The reply is mapped to a status for the channel's Sns callback, and that callback's return value
 * decides whether LoginManager ends the login here.
 */
package com.alritra.gamesdk.android;

import android.os.Bundle;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.login.LoginManager;
import com.alritra.gamesdk.util.SDKLog;

import org.json.JSONObject;

import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Sends a channel's login code to the game server and hands the reply to the channel.
 */
public class SDKSnsLogin {

    public static final int END_LOGIN = 18;

    private static final SDKSnsLogin ins = new SDKSnsLogin();

    public static SDKSnsLogin getIns() {
        return ins;
    }

    public void snsLogin(String code, String extra, Bundle params, SDKCallBack.Sns callback) {
        snsLogin(code, extra, params, callback, null);
    }

    /**
     * The callback gets (0, reply) when the reply's result code is 0, else 6 for a network failure
     * or 2. When a login is given and the callback returns 18, that login ends here: a success on
     * 0, else a failure with the code.
     */
    public void snsLogin(String code, String extra, Bundle params, final SDKCallBack.Sns callback,
                         final LoginEventData.Login login) {
        // Copying params keeps the added keys out of the caller's bundle; a params key named code,
        // extra, clientId or deviceId is overwritten.
        Bundle query = new Bundle(params);
        query.putString("code", code);
        query.putString("extra", extra);
        query.putString("clientId", SDKWrapper.getInstance().getClientId());
        query.putString("deviceId", SDKWrapper.getInstance().getDeviceId());
        // A retries value of 1 means up to two requests. With no observeOn, every callback below
        // runs on an RxJava io thread.
        ApiHelper.getInstance().get(SDKWrapper.getInstance().getServer() + "v4/login/sns", query, false, 1)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        SDKLog.e("sns login failed", e);
                        // A failure whose cause chain holds an IOException, including the non-200
                        // status that ApiHelper throws, gives 6; any other failure, such as a
                        // reply that is not JSON, gives 2.
                        int status = SDKWrapper.getInstance().handledNetworkError(e) ? 6 : 2;
                        answer(status, e.toString());
                    }

                    @Override
                    public void onNext(JSONObject reply) {
                        JSONObject result = reply.optJSONObject("result");
                        // optInt's -1 default makes a missing code a failure:
                        // {"result":{"code":0}} gives 0, while {"result":{"code":5}} or a reply
                        // with no result gives 2.
                        if (result != null && result.optInt("code", -1) == 0) {
                            answer(0, reply.toString());
                        } else {
                            answer(2, reply.toString());
                        }
                    }

                    private void answer(int status, String msg) {
                        int ret = callback.callback(status, msg);
                        if (login != null && ret == END_LOGIN) {
                            if (status == 0) {
                                LoginManager.getInstance().loginSuccess(msg, login);
                            } else {
                                LoginManager.getInstance().loginFailed(status, msg, login);
                            }
                        }
                    }
                });
    }
}
