package com.alritra.gamesdk.event.data;

import java.util.HashMap;
import java.util.Map;

public class LoginEventData {

    /** A login request: the type it goes to and its extras (track id, interface type). */
    public static class Login {
        public String sdkName;
        public Map<String, String> extras = new HashMap<>();
    }
}
