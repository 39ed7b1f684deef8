/*
 * Treats only non-null, non-empty strings as valid, so a string of spaces passes.
 */
package com.alritra.plugin.util;

public class Validator {

    public static boolean isValidString(String s) {
        return s != null && !s.isEmpty();
    }
}
