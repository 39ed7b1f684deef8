package com.alritra.gamecenter.android.third;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WeChat, which this machine lacks, as the api object that WXAPIFactory makes (the OpenSDK's own
 * cannot be instrumented: its constructor stacks `this` before super()). Installed and registered
 * unless a test says not, it keeps each request that passes the OpenSDK's checkArgs and hands the
 * test's reply (or request) to the activity handling its intent.
 */
@Implements(value = WXAPIFactory.class, isInAndroidSdk = false)
public class ShadowWXAPIFactory {
    static boolean installed = true;
    static boolean registered = true;
    static Object reply;
    static final List<BaseReq> sent = new CopyOnWriteArrayList<>();

    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId, boolean check, int launchMode) {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "registerApp" -> registered;
                    case "isWXAppInstalled" -> installed;
                    case "sendReq" -> ((BaseReq) args[0]).checkArgs() && sent.add((BaseReq) args[0]);
                    case "handleIntent" -> handle((IWXAPIEventHandler) args[1]);
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == int.class ? (Object) 0 : null;
                });
    }

    private static boolean handle(IWXAPIEventHandler handler) {
        if (reply instanceof BaseResp) {
            handler.onResp((BaseResp) reply);
        } else if (reply instanceof BaseReq) {
            handler.onReq((BaseReq) reply);
        }
        return reply != null;
    }
}
