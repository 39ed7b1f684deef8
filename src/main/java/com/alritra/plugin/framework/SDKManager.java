/*
 * Routes requests from the game's scripts to SDK logins or to the host app's pay listener, and
 * reports outcomes to the game as JSON with action, code and msg. Login results arrive later
 * through the listener that init adds, so init has to run before any login answer can reach the
 * game. Bad requests are answered at once with code -1.
 */
package com.alritra.plugin.framework;

import com.alritra.gamecenter.android.thirdSDK.SDKLogin;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.plugin.FishPayListener;
import com.alritra.plugin.FishPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * The bridge between the game's Unity scripts and the SDK: requests come in as JSON through
 * callSDKFunction, outcomes go back as JSON through FrameworkHelper.onSDKCallJSFunctionAsync.
 */
public class SDKManager {

    /**
     * Set once by init, so repeated calls never add a second login listener; init is synchronized
     * so two threads can't both pass the check.
     */
    private static boolean listening = false;

    /**
     * Hands every login outcome of the SDK to Unity.
     */
    public static synchronized void init() {
        if (listening) {
            return;
        }
        listening = true;
        SDKCallBacks.getIns().addLoginListener(new SDKCallBack.Login() {
            @Override
            public void callback(int code, String msg) {
                answer("login", code, msg);
            }
        });
    }

    /**
     * {"action":"login","type":T} starts that login type's SDK; {"action":"pay",...} goes to the
     * host app's pay listener.
     */
    public static void callSDKFunction(String dataStr) {
        try {
            JSONObject data = new JSONObject(dataStr);
            String action = data.optString("action");
            // optString gives "" for a missing action, which lands in the unknown-action answer
            // with action "".
            if ("login".equals(action)) {
                String type = data.optString("type");
                // An unknown type yields null and an immediate -1; a known type answers later
                // through the listener registered in init.
                SDKLogin sdk = LoginSDKs.get().getSDK(type);
                if (sdk == null) {
                    answer(action, -1, "unknown login type: " + type);
                    return;
                }
                LoginEventData.Login login = new LoginEventData.Login();
                login.sdkName = type;
                sdk.login(login);
            } else if ("pay".equals(action)) {
                FishPayListener listener = FishPlugin.getInstance().getPayListener();
                if (listener == null) {
                    answer(action, -1, "no pay listener");
                    return;
                }
                // The listener receives the raw request text, action field included.
                listener.onPay(dataStr);
            } else {
                answer(action, -1, "unknown action");
            }
        } catch (JSONException e) {
            // Unparsable input has no action to echo back, so the answer carries "" and the
            // exception text.
            answer("", -1, e.toString());
        }
    }

    private static void answer(String action, int code, String msg) {
        try {
            // For example, answer("pay", -1, "no pay listener") sends
            // {"action":"pay","code":-1,"msg":"no pay listener"}.
            JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("code", code);
            json.put("msg", msg);
            FrameworkHelper.onSDKCallJSFunctionAsync(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static List<String> getLoginTypes() {
        return ThirdSDKManager.getIns().getAllLoginTypes();
    }

    public static String getTypeName(String type) {
        return ThirdSDKManager.getIns().getSDKLabel(type);
    }

    public static String callNicaiEncode(String items) {
        // Standard Base64 of the UTF-8 bytes, for example "ab" gives "YWI=".
        return Base64.getEncoder().encodeToString(items.getBytes(StandardCharsets.UTF_8));
    }
}
