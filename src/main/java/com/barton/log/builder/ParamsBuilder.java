package com.barton.log.builder;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The parameters of one event-log entry, kept in the order they were appended.
 */
public class ParamsBuilder {

    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public ParamsBuilder append(String key, String value) {
        params.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return new JSONObject(params).toString();
    }
}
