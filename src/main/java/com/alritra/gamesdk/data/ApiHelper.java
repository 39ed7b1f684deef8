/*
 * Performs the SDK's server calls as cold RxJava observables. get wraps a blocking
 * HttpURLConnection GET, builds its query from a Bundle, and parses the body as JSON. It retries
 * on any failure, and nothing runs until a caller subscribes on a thread of its choosing.
 */
package com.alritra.gamesdk.data;

import android.os.Bundle;

import com.alritra.gamesdk.util.SDKLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * The SDK's requests to the game server.
 */
public class ApiHelper {

    private static final ApiHelper ins = new ApiHelper();

    public static ApiHelper getInstance() {
        return ins;
    }

    /**
     * An HTTP GET with the bundle's strings as its query; the reply is parsed as a JSONObject.
     * A failure is tried again up to retries times.
     */
    public Observable<JSONObject> get(final String url, final Bundle params, boolean needToken, int retries) {
        // fromCallable runs the request at subscription and retry resubscribes, so retries = 3
        // means up to four full requests; a reply that fails to parse is retried too.
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return new JSONObject(request(url + "?" + query(params)));
            }
        }).retry(retries);
    }

    private static String query(Bundle params) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (query.length() > 0) {
                    query.append('&');
                }
                // Each key and value is form-encoded as UTF-8: key "a b" with value "x&y" becomes
                // a+b=x%26y, and a null value becomes empty. Pairs follow the Bundle's key order.
                query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }
        }
        return query.toString();
    }

    private static String request(String url) throws IOException {
        SDKLog.d("GET " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read are limited to ten seconds, so a dead server fails instead of
        // hanging.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int status = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, which
            // SDKWrapper.handledNetworkError counts as a network failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                body.write(buffer, 0, length);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
