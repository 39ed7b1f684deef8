/*
 * Reports a cancelled or failed payment to the game server at v4/order/cancel, then tells the game
 * through its pay callback.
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
 * Records a payment's end with the game server.
 */
public class ActionRecord {

    /**
     * Tells the game server the order is cancelled, then the game's pay callback: -2 when the user
     * cancelled (flag 1), -1 when it failed (flag 0).
     */
    public static void cancelOrder(String orderId, String payType, final String reason, int flag,
                                   PayEventData.PayData payData) {
        // Only flag 1 gives -2; every other flag, not just 0, gives -1.
        final int code = flag == 1 ? -2 : -1;
        Bundle params = new Bundle();
        params.putString("orderId", orderId);
        params.putString("payType", payType);
        // The reason goes to the server and also goes, unchanged, to the game as the callback's
        // message.
        params.putString("reason", reason);
        params.putString("flag", String.valueOf(flag));
        params.putString("clientId", SDKWrapper.getInstance().getClientId());
        // Three retries means up to four attempts. The game gets the same code and reason whether
        // or not the server accepted the cancel, and it gets them on an RxJava io thread.
        ApiHelper.getInstance().get(SDKWrapper.getInstance().getServer() + "v4/order/cancel", params, false, 3)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        SDKLog.e("cancel order failed", e);
                        SDKCallBacks.getIns().getPayCallBack().callback(code, reason);
                    }

                    @Override
                    public void onNext(JSONObject reply) {
                        SDKCallBacks.getIns().getPayCallBack().callback(code, reason);
                    }
                });
    }
}
