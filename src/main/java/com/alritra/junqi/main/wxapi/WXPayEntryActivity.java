/*
 * Receives WeChat payment results and checks them against the pending payment stored in the
 * CWeiXin singleton. The IWXAPI instance built in onCreate parses each incoming intent and calls
 * onResp. A payment response is accepted only when its extData equals the stored transaction,
 * which is then cleared so that a repeat delivery is dropped. The outcome is logged as an event
 * and either triggers an order-status query or cancels the order. Every path through onResp
 * finishes the activity.
 */
package com.alritra.junqi.main.wxapi;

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
 * 微信支付回调的Activity
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent must come after the API is created, since it dispatches the launching
        // intent to onReq or onResp.
        api = WXAPIFactory.createWXAPI(this, SDKWrapper.getInstance().getStringData("WXAPPID"));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("WXPayEntryActivity", "onNewIntent");
        super.onNewIntent(intent);
        // setIntent keeps getIntent current before the new intent is dispatched to the handlers.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests from WeChat are ignored here; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("WXPayEntryActivity", "onResp errCode=" + resp.errCode);
        SDKLog.d("onPayFinish, errCode" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {  //支付回调
            PayResp sp = (PayResp) resp;
            SDKLog.i("payTransaction after resp : " + sp.extData);
            // A response whose extData does not equal the stored transaction id is dropped with
            // only a log line and no pay event.
            if (!TextUtils.equals(sp.extData, CWeiXin.getInstance().getPayTransaction())) {
                SDKLog.i("transaction error : " + sp.extData);
                finish();
                return;
            }
            // Clearing the transaction means a second delivery of the same response fails the
            // check above.
            CWeiXin.getInstance().setPayTransaction(null);
            if (CWeiXin.getInstance().getPayData() != null) {
                PayEventData.PayData payData = CWeiXin.getInstance().getPayData();
                String order_id = payData.orderInfo.platformOrderId;
                String paytype = payData.orderInfo.chargeType;
                // Success logs the event and asks QueryOrder for the order status. Cancel and
                // ERR_COMM both cancel the order, but pass 1 and 0 as the fourth argument and show
                // different toasts. Other codes are only logged, tagged "lost_callback".
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_succ",
                                CWeiXin.getInstance().getParamsBuilder(payData).append("sdk_event_type","normal"));

                        QueryOrder queryorder = new QueryOrder();
                        queryorder.queryOrderStatus(CWeiXin.getInstance().getPayData());
                        break;
                    //user cancel
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_fail",
                                CWeiXin.getInstance().getParamsBuilder(payData)
                                        .append("sdk_channel_error_code",String.valueOf(resp.errCode))
                                        .append("sdk_channel_error_msg",resp.errStr)
                                        .append("sdk_event_type","abnormal"));
                        ActionRecord.cancelOrder(order_id, paytype, "交易状态码:" + resp.errCode, 1, CWeiXin.getInstance().getPayData());
                        SDKToast.Toast("订单取消");
                        break;
                    case BaseResp.ErrCode.ERR_COMM:
                        GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_fail",
                                CWeiXin.getInstance().getParamsBuilder(payData)
                                        .append("sdk_channel_error_code",String.valueOf(resp.errCode))
                                        .append("sdk_channel_error_msg",resp.errStr)
                                        .append("sdk_event_type","abnormal"));
                        ActionRecord.cancelOrder(order_id, paytype, "交易状态码:" + resp.errCode, 0, CWeiXin.getInstance().getPayData());
                        SDKToast.Toast("订单处理中，请稍后....");
                        break;
                    default:
                        GASDKMnanger.getGASDK().track(EventType.PAY, "sdk_c_request_channel_pay_fail",
                                CWeiXin.getInstance().getParamsBuilder(payData)
                                        .append("sdk_channel_error_code",String.valueOf(resp.errCode))
                                        .append("sdk_channel_error_msg",resp.errStr)
                                        .append("sdk_event_tips","lost_callback")
                                        .append("sdk_event_type","abnormal"));
                        break;
                }
            } else {
                // Without stored pay data, nothing is tracked or cancelled; the code is only
                // logged.
                SDKLog.e("weixin pay code : [" + resp.errCode + "]\t\tand payData == null");
            }

        } else {
            // Responses that are not payments are only logged before the activity finishes.
            SDKLog.i("weixin command : [5]");
        }
        finish();
    }

}
