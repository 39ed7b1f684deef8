/*
 * Registers, once per process, a listener on the NET_SET_USERINFO topic that turns a published
 * USERINFO into a JSON reply to the request's own callback.
 */
package com.alritra.gamesdk.gameutil;

import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.gameutil.model.GameUtilModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game-utility module: answers a filled USERINFO's callback.
 */
public class GameUtil {

    private static boolean started = false;

    public static synchronized void init() {
        // The check runs under the lock, so repeated init calls never add a second listener, which
        // would answer each request twice.
        if (started) {
            return;
        }
        started = true;
        EventBus.subscribe("NET_SET_USERINFO", new EventBus.Listener() {
            @Override
            public void onEvent(Object data) {
                GameUtilModel.USERINFO userinfo = (GameUtilModel.USERINFO) data;
                if (userinfo.callback == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    // Android's JSONObject.put removes the key for a null value, so unset fields
                    // are left out of the reply; any JSONException answers 1 with its text.
                    json.put("platform", userinfo.platform);
                    json.put("name", userinfo.name);
                    json.put("headurl", userinfo.headurl);
                    json.put("sex", userinfo.sex);
                    userinfo.callback.callback(0, json.toString());
                } catch (JSONException e) {
                    userinfo.callback.callback(1, e.toString());
                }
            }
        });
    }
}
