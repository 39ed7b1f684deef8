/*
 * Prepares bitmaps for WeChat: it encodes them as PNG bytes, and it shrinks them by halving until
 * the encoding fits a size limit.
 */
package com.alritra.gamesdk.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Encodes bitmaps for WeChat messages.
 */
public class WXUtil {

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Compress runs before recycle, so the bytes exist first; bmp is unusable afterwards.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Halves the bitmap until its PNG encoding is at most maxKb kilobytes.
     */
    public static Bitmap getZoomImage(Bitmap bitmap, double maxKb) {
        Bitmap result = bitmap;
        // Each pass re-encodes the bitmap to measure it: an oversized 800x600 becomes 400x300,
        // then 200x150. A 1-pixel side stops the loop even if the image is still too large.
        while (encodedSize(result) > maxKb * 1024 && result.getWidth() > 1 && result.getHeight() > 1) {
            result = Bitmap.createScaledBitmap(result, result.getWidth() / 2, result.getHeight() / 2, true);
        }
        return result;
    }

    private static int encodedSize(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.size();
    }
}
