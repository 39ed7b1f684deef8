/*
 * Scales to exactly the given width and height with filtering; keeping the aspect ratio is the
 * caller's concern.
 */
package com.alritra.gamesdk.util;

import android.graphics.Bitmap;

/**
 * Scales bitmaps for thumbnails.
 */
public class SDKBitmapScale {

    public static Bitmap scaleImg(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
