/*
 * Confirms a payment with the game server by sending the order id, charge type and client id to
 * v4/order/status, then reports the result through the game's pay callback.
 */
package com.alritra.gamesdk.util;

import android.os.Bundle;

import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;
import com.alritra.gamesdk.event.data.PayEventData;

import org.json.JSONObject;

import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Asks the game server for an order's status after the channel reported it paid, and tells the
 * game's pay callback: 0 when the server confirms the order, -1 otherwise.
 */
public class QueryOrder {

    public void queryOrderStatus(PayEventData.PayData payData) {
        Bundle params = new Bundle();
        // payData and its orderInfo must be set; the order id and charge type come from the
        // server's order.
        params.putString("orderId", payData.orderInfo.platformOrderId);
        params.putString("chargeType", payData.orderInfo.chargeType);
        params.putString("clientId", SDKWrapper.getInstance().getClientId());
        // Up to four attempts are made. The pay callback runs on an RxJava io thread, not the main
        // thread.
        ApiHelper.getInstance().get(SDKWrapper.getInstance().getServer() + "v4/order/status", params, false, 3)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        SDKLog.e("query order failed", e);
                        SDKCallBacks.getIns().getPayCallBack().callback(-1, e.toString());
                    }

                    @Override
                    public void onNext(JSONObject reply) {
                        JSONObject result = reply.optJSONObject("result");
                        // Only a result object with code 0 confirms the order:
                        // {"result":{"code":0}} gives 0, while a missing result or code gives -1.
                        // Either way the game gets the full reply as the message.
                        int code = result != null && result.optInt("code", -1) == 0 ? 0 : -1;
                        SDKCallBacks.getIns().getPayCallBack().callback(code, reply.toString());
                    }
                });
    }
}
