/*
 * Posts each toast to the main looper, so callers on worker threads, such as RxJava io callbacks,
 * can show one; the toast uses SDKWrapper's current context.
 */
package com.alritra.gamesdk.util;

import android.os.Handler;
import android.os.Looper;

import com.alritra.gamesdk.api.SDKWrapper;

/**
 * Shows a toast on the main thread, whichever thread asks.
 */
public class SDKToast {

    public static void Toast(String msg) {
        // Uses the short duration by default.
        Toast(msg, android.widget.Toast.LENGTH_SHORT);
    }

    public static void Toast(final String msg, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(SDKWrapper.getInstance().getContext(), msg, duration).show();
            }
        });
    }
}
