/*
 * The other SDK classes use this for configuration and device data. The context comes from
 * ThirdSDKManager, settings are string resources read by name, and device facts come from Build,
 * Settings and system services. The server URL and device id are derived here, and request
 * builders such as SDKSnsLogin, QueryOrder and ActionRecord rely on both.
 */
package com.alritra.gamesdk.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;

import java.io.IOException;
import java.util.UUID;

/**
 * The SDK's view of the app: its context, its settings (string resources) and the device.
 */
public class SDKWrapper {

    private static final SDKWrapper ins = new SDKWrapper();

    private final PhoneInfo phoneInfo = new PhoneInfo();

    public static SDKWrapper getInstance() {
        return ins;
    }

    public Context getContext() {
        return ThirdSDKManager.getIns().getContext();
    }

    public Activity getAct() {
        // Returns null when the current context is not an Activity, such as an Application.
        Context context = getContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * A string resource by name, "" when the app has none.
     */
    public String getStringData(String key) {
        return ThirdSDKManager.getString(key);
    }

    /**
     * The game server's base URL, ending in "/".
     */
    public String getServer() {
        String server = getStringData("alritra_server");
        // Guarantees the slash that callers need before appending a path: a setting of host/api
        // becomes host/api/, so appending v4/login/sns yields host/api/v4/login/sns, and an
        // existing trailing slash is not doubled.
        return server.endsWith("/") ? server : server + "/";
    }

    public String getClientId() {
        return getStringData("alritra_clientId");
    }

    public String getCloudId() {
        return getStringData("alritra_cloudId");
    }

    public String getGameId() {
        return getStringData("alritra_gameId");
    }

    public String getSegment() {
        return getStringData("alritra_segment");
    }

    public String getPackageName() {
        return getContext().getPackageName();
    }

    /**
     * Made on first use and kept in the app's preferences.
     */
    public synchronized String getDeviceId() {
        // Synchronized, so two first calls on different threads cannot each create and store a
        // different id; the id lasts until the app's data is cleared.
        SharedPreferences sp = getContext().getSharedPreferences("alritra_device", Context.MODE_PRIVATE);
        String deviceId = sp.getString("deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the next call already sees the id.
            sp.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * No OAID provider ships with this app.
     */
    public String getOaid() {
        return "";
    }

    public PhoneInfo getPhoneInfo() {
        return phoneInfo;
    }

    /**
     * True when the failure is a network (I/O) failure.
     */
    public boolean handledNetworkError(Throwable e) {
        // Walks the cause chain, so an IOException wrapped inside another exception still counts
        // as a network failure.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof IOException) {
                return true;
            }
        }
        return false;
    }

    /**
     * The device's fields that the reports carry, and the adTrace values.
     */
    public class PhoneInfo {
        private String nameSpace = "";
        private String aid = "";

        public String getOsName() {
            return "android";
        }

        public String getOsVersion() {
            return Build.VERSION.RELEASE;
        }

        public String getDeviceName() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }

        public String getDevice() {
            return Build.DEVICE;
        }

        public String getHardwareName() {
            return Build.HARDWARE;
        }

        public String getAndroidId() {
            // A null ANDROID_ID is returned as "".
            String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        }

        @SuppressLint("HardwareIds")
        public String getMac() {
            // Any failure, such as a missing Wi-Fi service or permission, yields "" rather than an
            // exception.
            try {
                // Uses the application context for the Wi-Fi service, whatever context getContext
                // returns.
                WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String mac = wifi.getConnectionInfo().getMacAddress();
                return mac == null ? "" : mac;
            } catch (Exception e) {
                return "";
            }
        }

        public void setNameSpace(String nameSpace) {
            this.nameSpace = nameSpace;
        }

        public void setAid(String aid) {
            this.aid = aid;
        }
    }
}
