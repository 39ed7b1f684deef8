package com.alritra.gamesdk.login.model.data;

public class LoginConfig {

    /** A sub login type that a channel offers. */
    public static class SdkInfo {
        public String label;
    }
}
