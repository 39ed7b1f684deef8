/*
 * One process-wide holder of the game's callbacks: any number of login listeners, at most one
 * WeChat share callback, and one pay callback that only logs until the game sets its own.
 */
package com.alritra.gamesdk.api;

import com.alritra.gamesdk.util.SDKLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the callbacks that the game and the SDK's modules set, and hands each outcome on to them.
 */
public class SDKCallBacks {

    private static final SDKCallBacks ins = new SDKCallBacks();

    /**
     * The list is copy-on-write, so a listener added while an outcome is being delivered does not
     * break the loop; it is first called on the next outcome.
     */
    private final List<SDKCallBack.Login> loginListeners = new CopyOnWriteArrayList<>();

    private SDKCallBack.Weixin weixinCallBack;

    private SDKCallBack.Pay payCallBack = new SDKCallBack.Pay() {
        @Override
        public void callback(int code, String msg) {
            SDKLog.i("pay callback not set, code:" + code + " msg:" + msg);
        }
    };

    public static SDKCallBacks getIns() {
        return ins;
    }

    public void addLoginListener(SDKCallBack.Login listener) {
        loginListeners.add(listener);
    }

    public void onLoginCallback(int code, String msg) {
        SDKLog.i("login callback code:" + code);
        for (SDKCallBack.Login listener : loginListeners) {
            listener.callback(code, msg);
        }
    }

    public void setWeixinCallBack(SDKCallBack.Weixin callBack) {
        weixinCallBack = callBack;
    }

    /**
     * An outcome that arrives before setWeixinCallBack is only logged, then dropped.
     */
    public void onWeixinCallback(int code) {
        SDKLog.i("weixin callback code:" + code);
        if (weixinCallBack != null) {
            weixinCallBack.callback(code);
        }
    }

    public void setPayCallBack(SDKCallBack.Pay callBack) {
        payCallBack = callBack;
    }

    public SDKCallBack.Pay getPayCallBack() {
        return payCallBack;
    }
}
