package com.alritra.gamesdk.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the app's resources by name.
 */
public class ResourceUtil {

    /**
     * Throws Resources.NotFoundException when the app has no string of that name.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("string " + name);
        }
        return context.getString(id);
    }
}
