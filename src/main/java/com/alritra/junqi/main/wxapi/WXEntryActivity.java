/*
 * Receives callbacks from the WeChat app: authorization, share and mini-program results arrive
 * through onResp, and messages shown from WeChat arrive through onReq. Both onCreate and
 * onNewIntent hand the current intent to the IWXAPI instance, which dispatches to those handlers
 * on this activity. Authorization results read the login state cached in the CWeiXin singleton to
 * tell a user-info request from a normal login, and log a login event. On success they exchange
 * the returned code through SDKSnsLogin and store the refresh token in SharedPreferences. Most
 * paths end by finishing the activity, so it lives only long enough to handle one callback.
 */
package com.alritra.junqi.main.wxapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.barton.log.builder.ParamsBuilder;
import com.barton.log.ebarton.EventType;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alritra.gamecenter.android.third.CWeiXin;
import com.alritra.gamecenter.android.thirdSDK.WeiXinPaySDK;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.android.SDKSnsLogin;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.gameutil.model.GameUtilModel;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.login.LoginManager;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.SDKToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信处理的Activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    // 微信登录或分享相关API
    private IWXAPI api;

    /**
     * The app id comes from SDKWrapper data under "WXAPPID", and the false flag turns off
     * signature checking in createWXAPI. handleIntent must follow creation, since it is what
     * invokes onReq or onResp on this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  注册微信
        api = WXAPIFactory.createWXAPI(this,
                SDKWrapper.getInstance().getStringData("WXAPPID"), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; api is already set because
        // onCreate ran first for this instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Only the show-message command is handled; any other request type falls through with no
        // action, and the activity stays open.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:  //微信回传数据给应用(ShowMessageFromWX),应在这里处理微信回传过来的数据
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
        }
    }

    //获取携带的参数
    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMsg = showReq.message;
        // The cast expects the media object to be a WXAppExtendObject, whose extInfo carries the
        // extra data passed from WeChat.
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
        SDKLog.i("extraData============" + obj.extInfo);//extraData
        String parameter = obj.extInfo;//extraData
        Intent intent = new Intent();
        // The target activity is named by a string rather than a class, so it is resolved inside
        // this package at launch; the extra data travels under the "app-parameter" key.
        ComponentName comp = new ComponentName(getPackageName(), "com.alritra.main.EnterActivity");
        intent.putExtra("app-parameter", parameter);
        intent.setComponent(comp);
        startActivity(intent);
        // This activity finishes once the entry activity has been started, so it does not stay on
        // the back stack.
        finish();
    }

    /**
     * 处理微信分享回调的数据
     *
     * @param resp 微信输出参数
     */
    public void onRespShare(BaseResp resp) {
        String resstr;
        // Maps the result code to a toast message; any code other than OK, cancel and denied gets
        // the generic text, while the raw code is still passed to SDKCallBacks so callers see the
        // exact value.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                resstr = "微信分享成功";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                resstr = "微信分享取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                resstr = "微信分享发送被拒绝";
                break;
            default:
                resstr = "微信分享发送返回";
                break;
        }
        SDKToast.Toast(resstr);
        SDKLog.i(resstr);
        SDKCallBacks.getIns().onWeixinCallback(resp.errCode);
        finish();
    }

    /**
     * 处理微信登录回调的数据
     *
     * @param resp 微信输出参数
     */
    public void onRespGetAuth(BaseResp resp) {
        SDKLog.i("onRespGetAuth errCode=" + resp.errCode);
        String resstr;
        String track_id = "";//get the login necessary param
        // The cached login request, when present, supplies the track id, interface type and
        // channel name for the logged events; each stays an empty string when missing.
        LoginEventData.Login cacheLoginData = CWeiXin.getInstance().getLoingData();

        if (null != cacheLoginData &&
                null != cacheLoginData.extras &&
                !TextUtils.isEmpty(cacheLoginData.extras.get("sdk_login_track_id"))) {
            track_id = cacheLoginData.extras.get("sdk_login_track_id");
        }
        String sdk_interface_type = "";
        if(null != cacheLoginData &&
                null != cacheLoginData.extras && cacheLoginData.extras.containsKey("sdk_interface_type")){
            sdk_interface_type = cacheLoginData.extras.get("sdk_interface_type");
        }

        // Falls back to WeiXinPaySDK.sdkName when no cached channel name exists, so the event
        // always carries a channel type.
        String sdk_login_channel_type = "";
        if(null != cacheLoginData &&
                !TextUtils.isEmpty(cacheLoginData.sdkName)){
            sdk_login_channel_type = cacheLoginData.sdkName;
        }else {
            sdk_login_channel_type = WeiXinPaySDK.sdkName;
        }

        //log the event
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // User-info requests are logged with the fixed WeChat channel and no track id, while
            // real logins log the cached channel, interface type and track id; the same split
            // recurs in the success branch below.
            if (isGetUserInfo()){
                ParamsBuilder params_builder = SDKParamsBuilder.newInstance();
                GASDKMnanger.getGASDK().track(EventType.LOGIN,"sdk_c_login_by_channel_fail",params_builder
                        .append("sdk_event_type","abnormal")
                        .append("sdk_channel_error_msg",resp.errStr)
                        .append("sdk_channel_error_code",String.valueOf(resp.errCode))
                        .append("sdk_event_tips","login_for_snsinfo")
                        .append("sdk_login_channel_type",WeiXinPaySDK.sdkName)
                        .append("sdk_login_type",ThirdSDKManager.getIns().getSdkLoginType(WeiXinPaySDK.sdkName))
                        );
            }else {
                ParamsBuilder params_builder = SDKParamsBuilder.newInstance();
                GASDKMnanger.getGASDK().track(EventType.LOGIN,"sdk_c_login_by_channel_fail",params_builder
                        .append("sdk_event_type","abnormal")
                        .append("sdk_channel_error_msg",resp.errStr)
                        .append("sdk_channel_error_code",String.valueOf(resp.errCode))
                        .append("sdk_event_tips","login_for_login,formal_login")
                        .append("sdk_login_channel_type",sdk_login_channel_type)
                        .append("sdk_login_type",ThirdSDKManager.getIns().getSdkLoginType(sdk_login_channel_type))
                        .append("sdk_interface_type",sdk_interface_type)
                        .append("sdk_login_track_id",track_id));
            }
        } else {
            ParamsBuilder params_builder = SDKParamsBuilder.newInstance().append("sdk_event_type","normal");
            if (isGetUserInfo()) {
                params_builder = params_builder.append("sdk_event_tips","login_for_snsinfo")
                        .append("sdk_login_channel_type",WeiXinPaySDK.sdkName)
                        .append("sdk_login_type",ThirdSDKManager.getIns().getSdkLoginType(WeiXinPaySDK.sdkName));
            }else{
                params_builder = params_builder
                        .append("sdk_login_track_id",track_id)
                        .append("sdk_login_channel_type",sdk_login_channel_type)
                        .append("sdk_login_type",ThirdSDKManager.getIns().getSdkLoginType(sdk_login_channel_type))
                        .append("sdk_interface_type",sdk_interface_type)
                        .append("sdk_event_tips","login_for_login,formal_login");
            }
            GASDKMnanger.getGASDK().track(EventType.LOGIN,"sdk_c_login_by_channel_succ",params_builder);
        }

        // The message chosen here is shown only for logins; for user-info requests, each failure
        // instead goes to the user-info callback.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                resstr = "授权完成！";

                // onRspOk starts the code exchange, and the result of that exchange arrives later
                // through its own callback.
                onRspOk(resp);
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                resstr = "权限拒绝！";
                if (isGetUserInfo()) {
                    SDKLog.i("getSnsUserInfo failed failed");
                    getUserInfoCallback("授权失败");
                }
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                resstr = "用户取消！";
                if (isGetUserInfo()) {
                    SDKLog.i("getSnsUserInfo cancel");
                    getUserInfoCallback("用户取消");
                }
                break;

            default:
                resstr = "未知错误！！";
                if (isGetUserInfo()) {
                    SDKLog.i("getSnsUserInfo failed unknown");
                    getUserInfoCallback("授权失败");
                }
                break;
        }
        // For a failed login, LoginManager is told before the toast is shown; on success the
        // outcome is left to the exchange started in onRspOk.
        if (isGetUserInfo()) {
            finish();
        } else {
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                LoginManager.getInstance().loginFailed(2, " 登陆失败", cacheLoginData);
            }
            Toast.makeText(this, resstr, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void getUserInfoCallback(String msg) {
        // Reports failure with code 1 and the given message; every call in this class is guarded
        // by isGetUserInfo, which ensures mUserinfo is non-null.
        GameUtilModel.USERINFO userInfoParam = CWeiXin.getInstance().mUserinfo;
        SDKLog.i("getUserInfoCallback ========:" + userInfoParam.callback);
        //失败
        userInfoParam.callback.callback(1, msg);
    }

    private boolean isGetUserInfo() {
        // True only when the pending auth type is "getSnsUserInfo" and a user-info request object
        // is present; both values are read from the CWeiXin singleton.
        return "getSnsUserInfo".equals(CWeiXin.getInstance().authType) && CWeiXin.getInstance().mUserinfo != null;
    }

    // 微信登陆成功
    private void onRspOk(BaseResp resp) {
        // 从resp中获取信息，并构造SendAuth.resp类
        Bundle bundle = new Bundle();
        // Round-tripping through a Bundle turns the generic response into a SendAuth.Resp, so its
        // code and state fields can be read.
        resp.toBundle(bundle);
        final SendAuth.Resp sp = new SendAuth.Resp(bundle);
        SDKLog.i("类型是：" + sp.getType());
        // 防止多次回调
        if (sp.state.equals(CWeiXin.getInstance().getState())) {
            // Clearing the stored state right after a match makes a second delivery of the same
            // response fail the comparison and reach the duplicate-callback log.
            CWeiXin.getInstance().clearState();

            // The state prefix picks the flow: "getSnsUserInfo" builds profile data, and anything
            // else is a regular login that also passes the cached login data to snsLogin.
            if (sp.state.startsWith("getSnsUserInfo")) {

                Bundle extras = new Bundle();
                extras.putString("weixin_code", sp.code);
                extras.putString("weixin_appId", SDKWrapper.getInstance().getStringData("WXAPPID"));
                // The code is sent with a "wx.v2:" prefix, and the raw code and app id also travel
                // in extras.
                SDKSnsLogin.getIns().snsLogin("wx.v2:" + sp.code, "", extras, new SDKCallBack.Sns() {
                    @Override
                    public int callback(int returnCode, String msg) {
                        switch (returnCode) {
                            case 0:
                                try {
                                    // The reply's "result" object supplies refreshToken, snsName,
                                    // snsPic and sex.
                                    JSONObject jsonObject = new JSONObject(msg).optJSONObject("result");
                                    String refresh_token = jsonObject.optString("refreshToken");
                                    saveRefreshToken(refresh_token);
                                    GameUtilModel.USERINFO userinfo = CWeiXin.getInstance().mUserinfo;
                                    if (null == userinfo) {
                                        // A fresh USERINFO is built when no request object is
                                        // cached, so the profile event is still published.
                                        userinfo = new GameUtilModel.USERINFO();
                                    }
                                    userinfo.platform = "weixin";
                                    userinfo.name = jsonObject.optString("snsName");
                                    userinfo.headurl = jsonObject.optString("snsPic").replace("\\/", "/") + ".jpg";
                                    // optInt yields 0 for a missing sex field, so sex then becomes
                                    // "0".
                                    userinfo.sex = String.valueOf(jsonObject.optInt("sex"));
                                    SDKLog.i("---name--" + userinfo.name + userinfo.headurl + userinfo.sex);
                                    // The profile is handed on through EventBus under
                                    // "NET_SET_USERINFO".
                                    EventBus.publish("NET_SET_USERINFO", userinfo);
                                } catch (JSONException e) {
                                    SDKLog.e(e.getMessage(), e);
                                }
                                break;
                            default:
                                // On a failed exchange, the user-info callback is told only if the
                                // request is still pending.
                                if (isGetUserInfo()) {
                                    getUserInfoCallback(msg);
                                }
                                break;
                        }
                        return 17;
                    }
                });
            } else {
                Bundle extras = new Bundle();
                extras.putString("weixin_code", sp.code);
                extras.putString("weixin_appId", SDKWrapper.getInstance().getStringData("WXAPPID"));
                // Same exchange as the user-info flow, but this overload also receives the cached
                // login data.
                SDKSnsLogin.getIns().snsLogin("wx.v2:" + sp.code, "", extras, new SDKCallBack.Sns() {
                    @Override
                    public int callback(int returnCode, String msg) {
                        switch (returnCode) {
                            case 0:
                                try {
                                    // Only the refresh token is kept in this flow; other result
                                    // fields are not read.
                                    String refresh_token = new JSONObject(msg).optJSONObject("result").optString("refreshToken");
                                    saveRefreshToken(refresh_token);
                                } catch (JSONException e) {
                                    SDKLog.e(e.getMessage(), e);
                                }
                                break;
                        }
                        return 18;
                    }
                }, CWeiXin.getInstance().getLoingData());
            }
        } else {
            // A state mismatch, including a repeat after clearState, stops here without starting
            // another exchange.
            SDKLog.e("微信登录重复回调!");
        }
    }

    private void handleException(Throwable throwable) {
        int error_code;
        if (SDKWrapper.getInstance().handledNetworkError(throwable)) {
            error_code = 6;
        } else {
            error_code = 2;
        }
        LoginManager.getInstance().loginFailed(error_code,
                "WeChat api called failed!\n" + throwable.toString(), CWeiXin.getInstance().getLoingData());
    }

    /**
     * 缓存微信的refreshToken
     *
     * @param data 缓存数据
     */
    private void saveRefreshToken(String data) {
        // Tokens go to the private preferences file named after the package, keyed by client id
        // plus "_refresh_token", so each client id keeps its own token; apply writes
        // asynchronously.
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SDKLog.i("save refresh token:key:" + SDKWrapper.getInstance().getClientId() + "_refresh_token");
        sp.edit().putString(SDKWrapper.getInstance().getClientId() + "_refresh_token", data).apply();
    }

    /**
     * 读取微信的缓存的refreshToken
     *
     * @return 读取结果
     */
    private String getRefreshToken() {
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        return sp.getString(SDKWrapper.getInstance().getClientId() + "_refresh_token", "");
    }

    @Override
    public void onResp(BaseResp resp) {
        // Dispatch is by response type: auth goes to onRespGetAuth, mini-program launches are only
        // logged and leave the activity open, and every other type is treated as a share result.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {  //授权回调
            SDKLog.i("授权！！");
            onRespGetAuth(resp);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {  //打开小程序回调
            SDKLog.i("打开微信小程序 回调");
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData = launchMiniProResp.extMsg;
            SDKLog.i("extraData" + extraData);
        } else {
            onRespShare(resp);
        }
    }

}
