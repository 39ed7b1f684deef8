package com.alritra.gamesdk.api;

/**
 * The callback shapes through which the SDK answers the game.
 */
public interface SDKCallBack {

    /** Every login outcome: 0 success, 3 logout, any other code a failure. */
    interface Login {
        void callback(int code, String msg);
    }

    /** A pay outcome: 0 paid, -1 failed, -2 cancelled by the user. */
    interface Pay {
        void callback(int code, String msg);
    }

    /** The answer to a user-info request: 0 with the info filled, 1 a failure. */
    interface UserInfo {
        void callback(int code, String msg);
    }

    /** A WeChat share outcome: WeChat's errCode, -2 WeChat missing, -3 not registered or no picture. */
    interface Weixin {
        void callback(int code);
    }

    /** The game server's answer to an sns login; 17 means handled, 18 asks the SDK to end the login. */
    interface Sns {
        int callback(int code, String msg);
    }

    /** A channel command's answer. */
    interface Extend {
    }
}
