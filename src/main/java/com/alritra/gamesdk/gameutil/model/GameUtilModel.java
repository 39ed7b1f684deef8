package com.alritra.gamesdk.gameutil.model;

import com.alritra.gamesdk.api.SDKCallBack;

public class GameUtilModel {

    /** A request for the user's sns profile, answered through its callback. */
    public static class USERINFO {
        public SDKCallBack.UserInfo callback;
        public String platform;
        public String name;
        public String headurl;
        public String sex;
    }
}
