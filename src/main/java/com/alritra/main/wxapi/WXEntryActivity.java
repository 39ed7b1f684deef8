/*
 * Receives the callbacks the WeChat SDK delivers to the app: requests coming from WeChat, and
 * responses to share, login-authorization and mini-program calls. Each intent, from onCreate or
 * onNewIntent, goes to IWXAPI.handleIntent, which calls back onReq or onResp. The authorization
 * path reads the pending login data, auth type and state held by the CWeiXin singleton and records
 * a tracking event. On success it exchanges the code through SDKSnsLogin and stores the returned
 * refresh token in SharedPreferences under a key built from the client id. The share, auth and
 * show-message paths finish the activity, while the mini-program path and other request types
 * leave it open.
 */
package com.alritra.main.wxapi;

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

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate with the app id that SDKWrapper stores under "WXAPPID", so onNewIntent
	 * depends on onCreate having run first.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, SDKWrapper.getInstance().getStringData("WXAPPID"), false);
		// handleIntent parses the WeChat intent and calls back onReq or onResp on this activity.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the newest WeChat intent
		// rather than the one that started the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Only show-message requests are acted on; any other request type does nothing and the
		// activity stays open.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	/**
	 * Forwards the extInfo string of a WeChat app-extend message to EnterActivity as the
	 * "app-parameter" extra, then closes. The cast assumes the media object is a
	 * WXAppExtendObject; any other type throws ClassCastException.
	 */
	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage msg = showReq.message;
		WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
		SDKLog.i("extraData============" + obj.extInfo);

		String parameter = obj.extInfo;

		Intent intent = new Intent();
		ComponentName component = new ComponentName(getPackageName(), "com.alritra.main.EnterActivity");
		intent.putExtra("app-parameter", parameter);
		intent.setComponent(component);

		startActivity(intent);
		this.finish();
	}

	/**
	 * Handles every response type that onResp does not route elsewhere. It shows and logs a toast
	 * chosen by the error code, passes the raw code to SDKCallBacks.onWeixinCallback whatever that
	 * code is, and then finishes.
	 */
	public void onRespShare(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			SDKToast.Toast("微信分享发送被拒绝");
			SDKLog.i("微信分享发送被拒绝");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:

			SDKToast.Toast("微信分享取消");
			SDKLog.i("微信分享取消");
			break;
		case BaseResp.ErrCode.ERR_OK:

			SDKToast.Toast("微信分享成功");
			SDKLog.i("微信分享成功");
			break;
		default:

			SDKToast.Toast("微信分享发送返回");
			SDKLog.i("微信分享发送返回");
			break;
		}

		SDKCallBacks.getIns().onWeixinCallback(resp.errCode);
		this.finish();
	}

	/**
	 * Works in three stages: gather the track id, interface type and channel name from the pending
	 * login data; record a success or failure tracking event; then branch on the error code.
	 * isGetUserInfo() picks the mode. User-info mode reports under WeiXinPaySDK.sdkName without a
	 * track id or interface type, while login mode reports under channel_name.
	 */
	public void onRespGetAuth(BaseResp resp) {
		SDKLog.i("onRespGetAuth errCode=" + resp.errCode);
		String result = null;
		String trackId = "";
		LoginEventData.Login weixinLoginData = CWeiXin.getInstance().getLoingData();
		// trackId and interfaceType stay empty strings when there is no login data or extras, so
		// tracking never receives null for them.
		if (weixinLoginData != null && weixinLoginData.extras != null && !TextUtils.isEmpty(weixinLoginData.extras.get("sdk_login_track_id"))) {
			trackId = weixinLoginData.extras.get("sdk_login_track_id");
		}

		String interfaceType = "";

		if (weixinLoginData != null && weixinLoginData.extras != null && weixinLoginData.extras.containsKey("sdk_interface_type")) {
			interfaceType = weixinLoginData.extras.get("sdk_interface_type");
		}
		String channel_name;

		// Falls back to WeiXinPaySDK.sdkName when there is no login data or its sdkName is empty.
		if (weixinLoginData != null && !TextUtils.isEmpty(weixinLoginData.sdkName)) {
			channel_name = weixinLoginData.sdkName;
		} else {
			channel_name = WeiXinPaySDK.sdkName;
		}

		if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			ParamsBuilder paramsBuilder = SDKParamsBuilder.newInstance().append("sdk_event_type", "abnormal");
			if (isGetUserInfo()) {
				GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_channel_fail",
						paramsBuilder.append("sdk_channel_error_msg", resp.errStr)
								.append("sdk_channel_error_code", String.valueOf(resp.errCode))
								.append("sdk_event_tips", "login_for_snsinfo")
								.append("sdk_login_channel_type", WeiXinPaySDK.sdkName)
								.append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(WeiXinPaySDK.sdkName)));
			} else {
				GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_channel_fail",
						paramsBuilder.append("sdk_channel_error_msg", resp.errStr)
								.append("sdk_channel_error_code", String.valueOf(resp.errCode))
								.append("sdk_event_tips", "login_for_login,formal_login")
								.append("sdk_login_channel_type", channel_name)
								.append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(channel_name))
								.append("sdk_interface_type", interfaceType).append("sdk_login_track_id", trackId));
			}
		} else {
			ParamsBuilder paramsBuilder = SDKParamsBuilder.newInstance().append("sdk_event_type", "normal");
			if (!isGetUserInfo()) {
				paramsBuilder.append("sdk_login_track_id", trackId).append("sdk_login_channel_type", channel_name)
						.append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(channel_name)).append("sdk_interface_type", interfaceType)
						.append("sdk_event_tips", "login_for_login,formal_login");
			} else {
				paramsBuilder.append("sdk_event_tips", "login_for_snsinfo").append("sdk_login_channel_type", WeiXinPaySDK.sdkName)
						.append("sdk_login_type", ThirdSDKManager.getIns().getSdkLoginType(WeiXinPaySDK.sdkName));
			}
			GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_channel_succ", paramsBuilder);
		}
		// result is shown only as the login-mode toast. In user-info mode each failure is reported
		// instead through getUserInfoCallback.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "权限拒绝！";
			if (isGetUserInfo()) {
				SDKLog.i("getSnsUserInfo failed failed");
				getUserInfoCallback("授权失败");
			}
			break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "用户取消！";

			if (isGetUserInfo()) {
				SDKLog.i("getSnsUserInfo cancel");
				getUserInfoCallback("用户取消");
			}
			break;
			case BaseResp.ErrCode.ERR_OK:
			result = "授权完成！";
			// Only ERR_OK moves on to the code exchange; the network outcome arrives later through
			// the SDKSnsLogin callback.
			onRspOk(resp);
			break;
		default:
			result = "未知错误！！";
				if (isGetUserInfo()) {
					SDKLog.i("getSnsUserInfo failed unknown");
					getUserInfoCallback("授权失败");
				}
			break;
		}
		// User-info mode closes without a toast, because its outcome has already gone through the
		// callback. Login mode reports a non-OK code to LoginManager with code 2 before showing
		// the toast.
		if (isGetUserInfo()) {
			this.finish();
		} else {
			if (resp.errCode != BaseResp.ErrCode.ERR_OK) {

				LoginManager.getInstance().loginFailed(2, " 登陆失败", weixinLoginData);
			}
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Reports a failure, code 1 plus the message, to the callback in CWeiXin's pending USERINFO.
	 * Every caller checks isGetUserInfo() first, which ensures mUserinfo is non-null at that
	 * moment.
	 */
	private void getUserInfoCallback(String msg) {
		GameUtilModel.USERINFO userInfo = CWeiXin.getInstance().mUserinfo;
		SDKLog.i("getUserInfoCallback ========:" + userInfo.callback);
		userInfo.callback.callback(1, msg);
	}

	/**
	 * True only when the pending auth type is "getSnsUserInfo" and a USERINFO holder exists. This
	 * check decides between user-info mode and login mode throughout the class.
	 */
	private boolean isGetUserInfo() {
		return "getSnsUserInfo".equals(CWeiXin.getInstance().authType)
				&& CWeiXin.getInstance().mUserinfo != null;
	}

	/**
	 * Rebuilds the response as a SendAuth.Resp through a Bundle so its state and code can be read.
	 * The state must equal CWeiXin's pending state, which is cleared at once, so a second delivery
	 * of the same response no longer matches and only logs the duplicate error.
	 */
	private void onRspOk(BaseResp resp) {
		Bundle mBundle = new Bundle();
		resp.toBundle(mBundle);
		SendAuth.Resp sp = new SendAuth.Resp(mBundle);
		SDKLog.i("类型是：" + sp.getType());
		if (sp.state.equals(CWeiXin.getInstance().getState())) {
			CWeiXin.getInstance().clearState();

			// A state starting with "getSnsUserInfo" selects the profile path. On errorCode 0 the
			// refresh token is saved and a USERINFO is filled from the result and published on
			// "NET_SET_USERINFO".
			if (sp.state.startsWith("getSnsUserInfo")) {
				Bundle bundle = new Bundle();
				bundle.putString("weixin_code", sp.code);
				bundle.putString("weixin_appId", SDKWrapper.getInstance().getStringData("WXAPPID"));
				SDKSnsLogin.getIns().snsLogin("wx.v2:" + sp.code, "", bundle, new SDKCallBack.Sns() {
					@Override
					public int callback(int errorCode, String str) {
						switch (errorCode) {
							case 0:
								try {
									JSONObject result = new JSONObject(str).optJSONObject("result");
									String refreshToken = result.optString("refreshToken");
									saveRefreshToken(refreshToken);

									GameUtilModel.USERINFO userinfo = CWeiXin.getInstance().mUserinfo;
									if (userinfo == null) {
										// When no holder is pending, a fresh USERINFO is built so
										// the published event still carries the profile.
										userinfo = new GameUtilModel.USERINFO();
									}
                                    userinfo.platform = "weixin";
                                    userinfo.name = result.optString("snsName");
                                    userinfo.headurl = result.optString("snsPic").replace("\\/", "/") + ".jpg";
                                    userinfo.sex = String.valueOf(result.optInt("sex"));
                                    SDKLog.i("---name--" + userinfo.name + userinfo.headurl + userinfo.sex);
                                    EventBus.publish("NET_SET_USERINFO", userinfo);
                                } catch (JSONException e) {
                                    SDKLog.e(e.getMessage(), e);
                                }
                                break;
                            default:
                                // Other error codes pass the server message to the user-info
                                // callback, but only if that mode is still active when the
                                // callback runs.
                                if (isGetUserInfo()) {
                                    getUserInfoCallback(str);
                                }
                                break;
                        }
                        return 17;
                    }
                });
            } else {
                // The login path runs the same "wx.v2:" exchange but also passes the pending login
                // data. Here only the refresh token is saved, and nonzero error codes are left
                // unhandled in this callback.
                Bundle bundle = new Bundle();
                bundle.putString("weixin_code", sp.code);
                bundle.putString("weixin_appId", SDKWrapper.getInstance().getStringData("WXAPPID"));
                SDKSnsLogin.getIns().snsLogin("wx.v2:" + sp.code, "", bundle, new SDKCallBack.Sns() {
                    @Override
                    public int callback(int errorCode, String str) {
                        switch (errorCode) {
                            case 0:
                                try {
                                    JSONObject result = new JSONObject(str).optJSONObject("result");
                                    String refreshToken = result.optString("refreshToken");
                                    saveRefreshToken(refreshToken);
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
			SDKLog.e("微信登录重复回调!");
		}
	}

	/**
	 * Maps a throwable to login-failure code 6 when SDKWrapper treats it as a handled network
	 * error, otherwise to 2, and reports it together with the pending login data.
	 */
	private void handleException(Throwable e) {
		int errorCode;
		if (SDKWrapper.getInstance().handledNetworkError(e)) {
			errorCode = 6;
		} else {
			errorCode = 2;
		}
		LoginManager.getInstance().loginFailed(errorCode, "WeChat api called failed!" + "\n" + e.toString(),
				CWeiXin.getInstance().getLoingData());
	}

	/**
	 * Stores the token in preferences named after the package, under client id plus
	 * "_refresh_token"; apply writes it asynchronously.
	 */
	private void saveRefreshToken(String refresh_token) {
		SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		SDKLog.i("save refresh token:key:" + SDKWrapper.getInstance().getClientId() + "_refresh_token");
		sp.edit().putString(SDKWrapper.getInstance().getClientId() + "_refresh_token", refresh_token).apply();
	}

	/**
	 * Reads the same key and returns "" when no token has been saved.
	 */
	private String getRefreshToken() {
		SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		return sp.getString(SDKWrapper.getInstance().getClientId() + "_refresh_token", "");
	}

	@Override
	public void onResp(BaseResp resp) {
		// Auth responses go to onRespGetAuth. The mini-program response only logs its extMsg and
		// does not finish; every other type is handled as a share.
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			SDKLog.i("授权！！");
			onRespGetAuth(resp);
		} else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
			SDKLog.i("打开微信小程序 回调");
			WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
			String extraData =launchMiniProResp.extMsg;
			SDKLog.i("extraData"+extraData);
		} else {
			onRespShare(resp);
		}
	}
}
