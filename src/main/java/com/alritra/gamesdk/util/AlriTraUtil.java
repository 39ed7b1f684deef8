/*
 * Reads phone identity through the TelephonyManager of the SDK's context. Null results and every
 * exception become "", so callers never handle refusals.
 */
package com.alritra.gamesdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alritra.gamesdk.api.SDKWrapper;

/**
 * Phone identity: the IMEIs, "" where Android refuses them, and the carrier's name.
 */
public class AlriTraUtil {

    private static TelephonyManager telephony() {
        return (TelephonyManager) SDKWrapper.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String imei(int slot) {
        try {
            // Slot -1 asks for the default IMEI, while 0 and 1 ask for SIM slots. A
            // SecurityException from missing phone access lands in the catch and gives "".
            String imei = slot < 0 ? telephony().getImei() : telephony().getImei(slot);
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMEI() {
        return imei(-1);
    }

    public static String getIMEI1() {
        return imei(0);
    }

    public static String getIMEI2() {
        return imei(1);
    }

    public static String getPhoneType() {
        try {
            String name = telephony().getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
