/*
 * Wraps the WeChat open SDK for one app: OAuth login with a silent re-login from a stored refresh
 * token, a user-info authorization, sharing of web pages, images, videos and mini programs,
 * launching a mini program, and in-app payment, with analytics events around login and pay. The
 * constructor registers the app id and publishes itself through a static field, so getInstance
 * returns null until one instance has been built. Each operation only hands a request to the
 * WeChat app through IWXAPI.sendReq, so results arrive later; the class leaves state,
 * payTransaction, payData, loginData, authType and mUserinfo in fields with getters for reading
 * them then. The refresh token lives in SharedPreferences keyed by client id and is blanked on
 * logout or a "cleanToken" command.
 */
package com.alritra.gamecenter.android.third;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.barton.log.builder.ParamsBuilder;
import com.barton.log.ebarton.EventType;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alritra.gamecenter.android.thirdSDK.WeiXinPaySDK;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.android.SDKSnsLogin;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.gameutil.model.GameUtilModel;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.login.LoginManager;
import com.alritra.gamesdk.pay.model.OrderInfo;
import com.alritra.gamesdk.pay.model.ProductInfo;
import com.alritra.gamesdk.util.ResourceUtil;
import com.alritra.gamesdk.util.SDKBitmapScale;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.SDKToast;
import com.alritra.gamesdk.util.WXUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CWeiXin {
    /**
     * Set only by getSnsUserInfo, after the install check passes, and kept until the next such
     * call.
     */
    public GameUtilModel.USERINFO mUserinfo;
    /**
     * Either "login" or "getSnsUserInfo", written at the start of each flow before any check, so
     * it names the most recently started flow even if that flow stopped early.
     */
    public String authType;
    private IWXAPI mWeChatApi = null;
    /**
     * Overwritten by every construction; getInstance returns the newest one.
     */
    private static CWeiXin instance = null;
    /**
     * Result of registerApp; the share methods refuse to send while it is false, while login and
     * pay do not consult it.
     */
    private boolean isInit = false;
    private String wxPkgName = "com.tencent.mm";
    private PayEventData.PayData payData;
    /**
     * Static, so it is shared by all instances; login writes it only after the install check
     * passes.
     */
    private static LoginEventData.Login loginData;

    /**
     * The state string of the last auth request sent; null at start and after clearState.
     */
    private String state = null;

    /**
     * Id of the last pay request sent; it is also placed in the request's extData, and
     * setPayTransaction lets other code overwrite it.
     */
    private String payTransaction = null;

    private Context context;

    public CWeiXin(Context context) {
        instance = this;
        this.context = context;
        String strID = ResourceUtil.getString(context, "WXAPPID");
        mWeChatApi = WXAPIFactory.createWXAPI(context, strID);
        // The app id comes from the WXAPPID resource string; if registration fails, isInit stays
        // false and every share method returns false.
        isInit = mWeChatApi.registerApp(strID);
        SDKCallBacks.getIns().addLoginListener(new SDKCallBack.Login() {
            @Override
            public void callback(int code, String msg) {
                // 3: logout, the saved refresh token is dropped
                if (3 == code) {
                    clearToken();
                }
            }
        });
    }

    /**
     * Returns null before the first constructor call.
     */
    public static CWeiXin getInstance() {
        return instance;
    }

    private void tip(String strErr) {
        SDKToast.Toast(strErr, Toast.LENGTH_SHORT);
    }

    public void login(LoginEventData.Login login) {
        authType = "login";

        String login_track_id = "";
        String interfaceType = "";

        // A missing extras map or an empty track id leaves login_track_id as "".
        if (login != null && login.extras != null && !TextUtils.isEmpty(login.extras.get("sdk_login_track_id"))) {
            login_track_id = login.extras.get("sdk_login_track_id");
        }

        // This checks only that the key exists, so a key mapped to null puts null into
        // interfaceType.
        if (login != null && login.extras != null && login.extras.containsKey("sdk_interface_type")) {
            interfaceType = login.extras.get("sdk_interface_type");
        }

        // Defaults to this SDK's name; a non-empty sdkName on the login object replaces it.
        String channelType = WeiXinPaySDK.sdkName;

        if (login != null && !TextUtils.isEmpty(login.sdkName)) {
            channelType = login.sdkName;
        }

        GASDKMnanger.getGASDK().track(EventType.LOGIN
                , "sdk_c_login_by_channel_start"
                , SDKParamsBuilder.newInstance()
                        .append("sdk_event_tips", "login_for_login")
                        .append("sdk_login_channel_type", channelType)
                        .append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(channelType))
                        .append("sdk_interface_type", interfaceType)
                        .append("sdk_login_track_id", login_track_id)
                        .append("sdk_event_type", "normal"));

        // With no WeChat app installed, login fails at once with code 5 and no auth request is
        // sent.
        if (!mWeChatApi.isWXAppInstalled()) {
            SDKToast.Toast("没有安装微信客户端");
            GASDKMnanger.getGASDK().track(EventType.LOGIN
                    , "sdk_c_login_by_channel_fail"
                    , SDKParamsBuilder.newInstance()
                            .append("sdk_event_tips", "login_for_login")
                            .append("sdk_channel_error_msg", "没有安装微信客户端")
                            .append("sdk_channel_error_code", "defualt_params")
                            .append("sdk_login_channel_type", channelType)
                            .append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(channelType))
                            .append("sdk_interface_type", interfaceType)
                            .append("sdk_login_track_id", login_track_id)
                            .append("sdk_event_type", "abnormal"));

            LoginManager.getInstance().loginFailed(5, "没有安装微信客户端", login);
            return;
        }
        String refreshToken = getRefreshToken();
        SDKLog.i("refresh token:" + (TextUtils.isEmpty(refreshToken) ? "empty" : "present"));
        // Stored before choosing between refresh and full auth, so getLoingData sees this login on
        // both paths.
        loginData = login;
        // With no stored token, for example after logout, clearToken or a first run, a full WeChat
        // authorization starts.
        if (TextUtils.isEmpty(refreshToken)) {
            authLogin();
        } else {
            // 调用强求
            GASDKMnanger.getGASDK().track(EventType.LOGIN
                    , "sdk_c_login_by_channel_succ"
                    , SDKParamsBuilder.newInstance()
                            .append("sdk_event_tips", "login_for_login,silence_login")
                            .append("sdk_login_channel_type", channelType)
                            .append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(channelType))
                            .append("sdk_interface_type", interfaceType)
                            .append("sdk_login_track_id", login_track_id)
                            .append("sdk_event_type", "normal"));
            Bundle bundle = new Bundle();
            bundle.putString("weixin_appId", SDKWrapper.getInstance().getStringData("WXAPPID"));
            bundle.putString("refresh_token", getRefreshToken());
            // The refresh token is passed twice: inside the "wx.refresh:" prefixed first argument
            // and again in the bundle.
            SDKSnsLogin.getIns().snsLogin("wx.refresh:" + getRefreshToken(), "", bundle, new SDKCallBack.Sns() {
                @Override
                public int callback(int status, String msg) {
                    int result = 0;
                    switch (status) {
                        // Status 0 means the server accepted the refresh; the rotated token from
                        // result.refreshToken replaces the stored one.
                        case 0:
                            try {
                                JSONObject json = new JSONObject(msg);
                                JSONObject resultJson = json.optJSONObject("result");
                                // optString yields "" when the key is missing, so the stored token
                                // becomes empty and the next login takes the full authorization
                                // path.
                                String refresh_token = resultJson.optString("refreshToken");
                                saveRefreshToken(refresh_token);
                            } catch (JSONException e) {
                                SDKLog.e(e.getMessage(), e);
                            }
                            // The callback returns 18 after a successful refresh and 17 after
                            // falling back to authLogin.
                            result = 18;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        // Every status other than 0, including values not listed, falls back to a
                        // full authorization.
                        default:
                            authLogin();
                            result = 17;
                            break;
                    }
                    return result;
                }
            }, login);
        }
    }

    /**
     * Asks WeChat for user-info authorization outside the login flow; the result is read later
     * through mUserinfo, authType and getState.
     */
    public void getSnsUserInfo(GameUtilModel.USERINFO userinfo) {
        authType = "getSnsUserInfo";

        GASDKMnanger.getGASDK().track(EventType.LOGIN
                , "sdk_c_login_by_channel_start"
                , SDKParamsBuilder.newInstance()
                        .append("sdk_event_tips", "login_for_snsinfo")
                        .append("sdk_login_channel_type", WeiXinPaySDK.sdkName)
                        .append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(WeiXinPaySDK.sdkName))
                        .append("sdk_event_type", "normal"));

        if (!mWeChatApi.isWXAppInstalled()) {
            SDKToast.Toast("没有安装微信客户端");
            SDKLog.e("getSnsUserInfo 没有安装微信客户端");

            GASDKMnanger.getGASDK().track(EventType.LOGIN
                    , "sdk_c_login_by_channel_fail"
                    , SDKParamsBuilder.newInstance()
                            .append("sdk_channel_error_msg", "没有安装微信客户端")
                            .append("sdk_channel_error_code", "defualt_params")
                            .append("sdk_event_tips", "login_for_snsinfo")
                            .append("sdk_login_channel_type", WeiXinPaySDK.sdkName)
                            .append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(WeiXinPaySDK.sdkName))
                            .append("sdk_event_type", "abnormal"));

            // No callback is fired here, so the caller learns of this failure only through the
            // toast.
            return;
        }

        mUserinfo = userinfo;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The prefix shows which flow issued the request and the nanoTime suffix varies between
        // requests, for example "getSnsUserInfo@" followed by the current nanoTime value.
        state = "getSnsUserInfo@" + System.nanoTime();
        req.state = state;
        boolean b = mWeChatApi.sendReq(req);
        SDKLog.i("WeChat get user info api called result : " + b);
    }

    /**
     * Performs no install check of its own; both callers check before reaching it, and a false
     * result from sendReq is only logged.
     */
    private void authLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        state = "authLogin@" + System.nanoTime();
        req.state = state;
        boolean b = mWeChatApi.sendReq(req);
        SDKLog.i("WeChat authLogin api called result : " + b);
    }

    /**
     * Shares a web link; returns false when registration failed, WeChat is missing, no thumbnail
     * could be decoded or sendReq refused.
     */
    public boolean SendApp(String title, String des, int picRes, String strUrl, int nType, String picResPath) {
        boolean bSend = false;
        if (!isInit) {
            SDKLog.e("app registed failed...");
        } else {
            if (!mWeChatApi.isWXAppInstalled()) {
                tip("没有安装微信客户端");
            } else {
                SDKLog.i("Send WX web news, Check OK, begin to share...");
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = strUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = des;

                Bitmap bitmap = null;
                // A non-zero resource id wins over picResPath; the resource is read through the
                // current activity's resources.
                if (picRes != 0) {
                    bitmap = BitmapFactory.decodeResource(SDKWrapper.getInstance().getAct().getResources(), picRes);
                } else if (picResPath != null && picResPath.length() > 0) {
                    bitmap = BitmapFactory.decodeFile(picResPath);
                }
                if (bitmap == null) {
                    SDKLog.e("微信分享用的缩略图为空，分享失败");
                    tip("提取缩略图失败，分享失败");
                } else {
                    // Only the width is tested, so a 40x300 image is kept as it is, while a 100x60
                    // one is forced to 48x48 without keeping its ratio.
                    if (bitmap.getWidth() > 48) {
                        SDKLog.i("缩略图太大，压缩一下");
                        bitmap = SDKBitmapScale.scaleImg(bitmap, 48, 48);
                    }
                    msg.thumbData = WXUtil.bmpToByteArray(bitmap, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    // nType 0 posts to Moments (timeline); any other value sends to a chat
                    // session.
                    req.scene = (0 == nType) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    bSend = mWeChatApi.sendReq(req);
                    if (bSend) {
                        SDKLog.i("Share OK>>>>");
                    } else {
                        tip("微信分享失败");
                        SDKLog.i("Share failed>>>>>");
                    }
                }
            }
        }

        return bSend;
    }

    /**
     * Title, description and resource id are dropped; only the file path and the scene reach the
     * two-argument method.
     */
    public boolean SendPicToWeChat(String strTitle, String strDes, int id, String strPic, int nType) {
        return SendPicToWeChat(strPic, nType);
    }

    /**
     * Shares a mini program card to a chat session; there is no result and no callback, and a
     * missing thumbnail silently cancels the share.
     */
    public void ShareWXMiniProgram(String url, int miniProgramType, String appId,
                                   String miniPath, String title, String des, String picResPath) {
        SDKLog.i("小程序分享");
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = url;
        miniProgramObj.miniprogramType = miniProgramType;
        miniProgramObj.userName = appId;     // 小程序原始id
        miniProgramObj.path = miniPath;          // 小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title
        msg.description = des;               // 小程序消息desc

        Bitmap thumb = null;
        // The file path is tried first; the resource-id attempt below runs only when this yields
        // nothing.
        if (picResPath != null && picResPath.length() > 0) {
            thumb = BitmapFactory.decodeFile(picResPath);
        }
        if (thumb == null) {
            // picResPath may also carry a resource id; anything else leaves no thumbnail
            try {
                thumb = BitmapFactory.decodeResource(context.getResources(), Integer.valueOf(picResPath));
            } catch (NumberFormatException e) {
                thumb = null;
            }
        }

        // A null or non-numeric picResPath that is not a readable file lands here and nothing is
        // sent.
        if (thumb == null) {
            SDKLog.i("小程序分享失败，提取缩略图失败");
            return;
        }

        // The thumbnail is passed through WXUtil.getZoomImage with 120 before being encoded to
        // bytes.
        msg.thumbData = WXUtil.bmpToByteArray(WXUtil.getZoomImage(thumb, 120), true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Unlike the other share methods, there is no nType choice here; the scene is always a
        // chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        mWeChatApi.sendReq(req);
    }

    public void LaunchMiniProgram(String originalId, String miniPath, int miniProgramType) {
        SDKLog.i("启动小程序");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = originalId;//小程序原始id
        // An empty or null path leaves req.path at the SDK default.
        if (!TextUtils.isEmpty(miniPath)) {
            req.path = miniPath;//拉起的小程序页面路径
        }
        req.miniprogramType = miniProgramType;

        mWeChatApi.sendReq(req);
    }

    /**
     * Shares an image file; failures are reported through onWeixinCallback with -3 for
     * registration or decode failure and -2 for a missing app, while the outcome of sendReq is
     * only returned.
     */
    public boolean SendPicToWeChat(String strPic, int nType) {
        boolean bSend = false;
        if (!isInit) {
            SDKCallBacks.getIns().onWeixinCallback(-3);
            SDKLog.e("app registed failed...");
        } else {
            if (!mWeChatApi.isWXAppInstalled()) {
                SDKCallBacks.getIns().onWeixinCallback(-2);
                tip("没有安装微信客户端");
            } else {
                SDKLog.i("Send WX pic news, Check OK, begin to share...");
                Bitmap bmp = BitmapFactory.decodeFile(strPic);
                if (bmp == null) {
                    SDKLog.e("bmp error...");
                    SDKCallBacks.getIns().onWeixinCallback(-3);
                } else {
                    WXImageObject imgObj = new WXImageObject(bmp);
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;
                    // Example: a 1920x1080 image takes the first branch, giving width 1920*48/1080
                    // = 85 after integer division and height 48; a 500x500 image takes the else
                    // branch and becomes 48x48.
                    final int THUMB_SIZE = 48;
                    Bitmap thumbBmp;
                    int width = bmp.getWidth();
                    int height = bmp.getHeight();
                    // scale the shorter side to THUMB_SIZE, keeping the aspect ratio
                    if (width > height) {
                        // Multiplying before dividing keeps precision that integer division would
                        // lose if the ratio were computed first.
                        width = width * THUMB_SIZE / height;
                        height = THUMB_SIZE;
                    } else {
                        height = height * THUMB_SIZE / width;
                        width = THUMB_SIZE;
                    }
                    thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                    // bmp is recycled only after createScaledBitmap has read it; moving the
                    // recycle above that call would break the scaling.
                    bmp.recycle();
                    msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    req.scene = (0 == nType) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    bSend = mWeChatApi.sendReq(req);
                    if (bSend) {
                        SDKLog.i("Share OK>>>>");
                    } else {
                        tip("微信分享失败");
                        SDKLog.i("Share failed>>>>>");
                    }
                }
            }
        }

        return bSend;
    }

    /**
     * The payData argument is not read; every call sends the same fixed web page, title and
     * description to a chat session.
     */
    public void helpPay(PayEventData.PayData payData) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.gamemaker.example";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "帮我付个帐";
        msg.description = "帮我买个道具吧";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        mWeChatApi.sendReq(req);
    }

    /**
     * Produces the type followed by the current milliseconds, such as "pay" plus the millisecond
     * count; two calls within the same millisecond return the same id.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Only the pay types "weixin" and "wxpap" go on to WeChat; any other type ends after the start
     * event, with no callback.
     */
    public void AppPay(PayEventData.PayData payData) {
        // Stored before any check, so getPayData returns this order even when the request below
        // fails or is never sent.
        this.payData = payData;
        String paytype = payData.payType.paytype;
        SDKLog.i("weixinPay paytype is  " + paytype);

        GASDKMnanger.getGASDK().track(EventType.PAY
                , "sdk_c_request_channel_pay_start"
                , getParamsBuilder(payData)
                        .append("sdk_event_type", "normal"));

        if ("weixin".equals(paytype) || "wxpap".equals(paytype)) {

            if (!mWeChatApi.isWXAppInstalled()) {
                String msg = "没有安装微信客户端";

                tip(msg);

                GASDKMnanger.getGASDK().track(EventType.PAY
                        , "sdk_c_request_channel_pay_fail"
                        , getParamsBuilder(payData)
                                .append("sdk_channel_error_msg", msg)
                                .append("sdk_channel_error_code", "defualt_params")
                                .append("sdk_event_type", "abnormal"));

                // A CHARGE_DIRECT product logs a pay failure, and any other product type logs a
                // diamond consume failure.
                GASDKMnanger.getGASDK().track(EventType.PAY
                        , payData.payReq.productType.equals(PayEventData.ProductType.CHARGE_DIRECT) ? "sdk_c_pay_fail" : "sdk_c_diamond_consume_fail"
                        , getParamsBuilder(payData)
                                .append("sdk_error_msg", msg)
                                .append("sdk_error_code", String.valueOf(-1))
                                .append("sdk_event_type", "abnormal"));
                // The missing-app case and the malformed-JSON case below both end in the pay
                // callback with -1.
                SDKCallBacks.getIns().getPayCallBack().callback(-1, msg);
                return;
            }

            try {
                OrderInfo orderInfo = payData.orderInfo;
                JSONObject jo = orderInfo.chargeData;

                // All seven keys are required. getString throws on the first missing one, so no
                // PayReq is sent, payTransaction keeps its previous value and the pay callback
                // gets -1.
                String appId = jo.getString("appid");
                String partnerId = jo.getString("partnerid");
                String prepayId = jo.getString("prepayid");
                String packageValue = jo.getString("package");
                String nonceStr = jo.getString("noncestr");
                String timeStamp = jo.getString("timestamp");
                String sign = jo.getString("sign");

                PayReq request = new PayReq();
                request.appId = appId;
                request.partnerId = partnerId;
                request.prepayId = prepayId;
                request.packageValue = packageValue;
                request.nonceStr = nonceStr;
                request.timeStamp = timeStamp;
                request.sign = sign;
                // A fresh id is built for every sent request; the value read back later through
                // getPayTransaction is that of the latest AppPay that got this far.
                payTransaction = buildTransaction("pay");
                SDKLog.i("payTransaction before send req : " + payTransaction);
                // 支付回调携带payTransaction
                request.extData = payTransaction;

                mWeChatApi.sendReq(request);
            } catch (JSONException e) {
                SDKLog.e("WeiXinPay JSON wrong");
                SDKCallBacks.getIns().getPayCallBack().callback(-1, "WeiXinPay JSON wrong");
            }
        }
    }

    /**
     * Returns null until an AppPay call has reached sendReq or setPayTransaction has been called.
     */
    public String getPayTransaction() {
        return payTransaction;
    }

    public void setPayTransaction(String t) {
        payTransaction = t;
    }

    public PayEventData.PayData getPayData() {
        return payData;
    }

    /**
     * Returns the static login set by the latest login call that passed the install check.
     */
    public LoginEventData.Login getLoingData() {
        return loginData;
    }

    /**
     * Reads the state of the last auth request, or null after clearState; only this read and
     * clearState are synchronized, while authLogin and getSnsUserInfo write the field directly.
     */
    public synchronized String getState() {
        return state;
    }

    public synchronized void clearState() {
        state = null;
    }

    /**
     * Tokens are kept per client id in preferences named after the package; for client id "abc"
     * the key is "abc_refresh_token", and a missing key reads as "".
     */
    private String getRefreshToken() {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sp.getString(SDKWrapper.getInstance().getClientId() + "_refresh_token", "");
    }

    private void saveRefreshToken(String value) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SDKLog.i("save refresh token:key:" + SDKWrapper.getInstance().getClientId() + "_refresh_token");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getRefreshToken right after sees the new value.
        sp.edit().putString(SDKWrapper.getInstance().getClientId() + "_refresh_token", value).apply();
    }

    /**
     * Stores "" instead of removing the key; getRefreshToken returns "" either way, so login
     * treats both the same.
     */
    public void clearToken() {
        SDKLog.i("--clearRefreshToken--");
        saveRefreshToken("");
    }

    /**
     * Only the action "cleanToken" has an effect; other actions are ignored, thirdCallBack is
     * never invoked, and malformed JSON only prints a stack trace.
     */
    public void command(String thirdExtendInfo, SDKCallBack.Extend thirdCallBack) {
        try {
            JSONObject jsonObject = new JSONObject(thirdExtendInfo);
            String action = jsonObject.optString("action");
            if (action.equals("cleanToken")) {
                clearToken();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a video link with the same thumbnail rules as SendApp, reporting -3 or -2 through
     * onWeixinCallback as SendPicToWeChat does.
     */
    public boolean SendVideoToWeChat(String title, String des, int picRes, String videoUrl, int nType, String picResPath) {
        boolean bSend = false;
        if (!isInit) {
            SDKLog.e("app registed failed...");
            SDKCallBacks.getIns().onWeixinCallback(-3);
        } else {
            if (!mWeChatApi.isWXAppInstalled()) {
                SDKCallBacks.getIns().onWeixinCallback(-2);
                SDKToast.Toast("没有安装微信客户端");
            } else {
                SDKLog.d("Send WX pic news, Check OK, begin to share...");
                WXVideoObject video = new WXVideoObject();
                video.videoUrl = videoUrl;

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = video;
                msg.title = title;
                msg.description = des;

                Bitmap bitmap = null;
                if (picRes != 0) {
                    bitmap = BitmapFactory.decodeResource(SDKWrapper.getInstance().getAct().getResources(), picRes);
                } else if (picResPath != null && picResPath.length() > 0) {
                    bitmap = BitmapFactory.decodeFile(picResPath);
                }
                // Unlike SendApp, no toast is shown here or when sendReq fails; the failure is
                // only logged and false is returned.
                if (bitmap == null) {
                    SDKLog.e("微信分享用的缩略图为空，分享失败");
                } else {
                    if (bitmap.getWidth() > 48) {
                        SDKLog.d("缩略图太大，压缩一下");
                        bitmap = SDKBitmapScale.scaleImg(bitmap, 48, 48);
                    }
                    msg.thumbData = WXUtil.bmpToByteArray(bitmap, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("video");
                    req.message = msg;
                    req.scene = (0 == nType) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    bSend = mWeChatApi.sendReq(req);
                    if (bSend) {
                        SDKLog.d("Share OK>>>>");
                    } else {
                        SDKLog.d("Share failed>>>>>");
                    }
                }
            }
        }
        return bSend;
    }

    /**
     * Builds the common analytics parameters for pay events; each missing part of the pay data
     * becomes "", and the pay type falls back to this SDK's name.
     */
    public ParamsBuilder getParamsBuilder(PayEventData.PayData data) {
        ParamsBuilder builder;
        // With no pay data, only the pay type is recorded.
        if (data == null) {
            builder = SDKParamsBuilder.newInstance()
                    .append("sdk_pay_type", WeiXinPaySDK.sdkName);
        } else {
            PayEventData.PayReq localPayReq = data.payReq;
            ProductInfo productInfo = data.productInfo;
            OrderInfo orderInfo = data.orderInfo;

            String order_track_id = "";
            String interfaceType = "";

            if (localPayReq != null && localPayReq.extra != null && localPayReq.extra.containsKey("sdk_interface_type")) {
                interfaceType = (String) localPayReq.extra.get("sdk_interface_type");
            }

            if (localPayReq != null && localPayReq.extra != null && localPayReq.extra.containsKey("sdk_order_track_id")) {
                // A track id key mapped to null keeps the default "".
                if (localPayReq.extra.get("sdk_order_track_id") != null) {
                    order_track_id = (String) localPayReq.extra.get("sdk_order_track_id");
                }
            }

            // The pay type comes from the order's charge type when an order exists, otherwise from
            // this SDK's name.
            builder = SDKParamsBuilder.newInstance().append("sdk_pay_type", orderInfo != null ? orderInfo.chargeType : WeiXinPaySDK.sdkName)
                    .append("sdk_order_id", orderInfo != null ? orderInfo.platformOrderId : "")
                    .append("sdk_product_id", productInfo != null ? productInfo.prodId : "")
                    .append("sdk_product_count", String.valueOf(productInfo != null ? productInfo.prodCount : ""))
                    .append("sdk_product_price", productInfo != null ? productInfo.prodPrice : "")
                    .append("sdk_game_order_id", productInfo != null ? productInfo.appInfo : "")
                    .append("sdk_order_track_id", order_track_id)
                    .append("sdk_interface_type", interfaceType);
        }
        return builder;
    }

}
