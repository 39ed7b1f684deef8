/*
 * Handles WeChat pay results that IWXAPI.handleIntent delivers from onCreate and onNewIntent. A
 * pay response is matched against the transaction CWeiXin holds, and that transaction is then
 * cleared. The order data kept in CWeiXin drives tracking and the follow-up: a status query on
 * success, an order cancellation on a communication error or user cancel, and only a tracking
 * event for any other code. Responses of other types are just logged.
 */
package com.alritra.main.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.barton.log.ebarton.EventType;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alritra.gamecenter.android.third.CWeiXin;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.util.ActionRecord;
import com.alritra.gamesdk.util.QueryOrder;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.SDKToast;

/**
 * Receives WeChat pay responses. Every path in onResp calls finish(), the transaction mismatch
 * included.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate and reused by onNewIntent for later intents.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, SDKWrapper.getInstance()
				.getStringData("WXAPPID"));
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("WXPayEntryActivity", "onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * Incoming requests are ignored on this pay entry.
	 */
	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("WXPayEntryActivity", "onResp errCode=" + resp.errCode);
		SDKLog.d("onPayFinish, errCode" + resp.errCode);

		// Responses that are not pay results skip all order handling and only log.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

			PayResp p = (PayResp) resp;
			SDKLog.i("payTransaction after resp : " + p.extData);
			// A response is accepted only when extData equals the pending transaction kept in
			// CWeiXin. On a mismatch it is dropped and this activity closes.
			if (!TextUtils.equals(p.extData, CWeiXin.getInstance().getPayTransaction())) {
				SDKLog.i("transaction error : " + p.extData);
				finish();
				return;
			}

			// Clearing the transaction before any handling means a repeated delivery of the same
			// response fails the match above and is dropped.
			CWeiXin.getInstance().setPayTransaction(null);

			PayEventData.PayData payData = CWeiXin.getInstance().getPayData();
			// Without pending pay data nothing is tracked, cancelled or queried; the code is only
			// logged.
			if (payData != null) {
				String orderId = payData.orderInfo.platformOrderId;
				String paytype = payData.orderInfo.chargeType;
				switch (resp.errCode) {
					case BaseResp.ErrCode.ERR_OK: 
						GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_succ",
								CWeiXin.getInstance().getParamsBuilder(payData).append("sdk_event_type", "normal"));
						// Success reported by WeChat is not treated as final; QueryOrder checks
						// the order status for the pending pay data.
						QueryOrder queryorder = new QueryOrder();
						queryorder.queryOrderStatus(CWeiXin.getInstance()
								.getPayData());
						break;
					case BaseResp.ErrCode.ERR_COMM: 
						GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_fail",
								CWeiXin.getInstance().getParamsBuilder(payData)
										.append("sdk_channel_error_code", String.valueOf(resp.errCode))
										.append("sdk_channel_error_msg", resp.errStr)
										.append("sdk_event_type", "abnormal"));
						// A communication error and a user cancel both cancel the order through
						// ActionRecord. They differ in the fourth argument (0 here, 1 for cancel)
						// and in the toast shown.
						ActionRecord.cancelOrder(orderId, paytype, "交易状态码:"
								+ resp.errCode, 0, CWeiXin.getInstance().getPayData());

						SDKToast.Toast("订单处理中，请稍后....");
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL: 
						GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_fail",
								CWeiXin.getInstance().getParamsBuilder(payData)
										.append("sdk_channel_error_code", String.valueOf(resp.errCode))
										.append("sdk_channel_error_msg", resp.errStr)
										.append("sdk_event_type", "abnormal"));
						ActionRecord.cancelOrder(orderId, paytype, "交易状态码:"
								+ resp.errCode, 1, CWeiXin.getInstance().getPayData());

						SDKToast.Toast("订单取消");
						break;
					// Any other code is tracked with the "lost_callback" tip, and the order is
					// neither cancelled nor queried.
					default:

						GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_fail",
								CWeiXin.getInstance().getParamsBuilder(payData).append("sdk_channel_error_code", String.valueOf(resp.errCode))
										.append("sdk_channel_error_msg", resp.errStr)
										.append("sdk_event_tips", "lost_callback")
										.append("sdk_event_type", "abnormal"));
						break;
				}
			} else {
				SDKLog.e("weixin pay code : [" + resp.errCode + "]\t\tand payData == null");
			}
		} else {
			SDKLog.i("weixin command : [5]");
		}
		finish();
	}
}
