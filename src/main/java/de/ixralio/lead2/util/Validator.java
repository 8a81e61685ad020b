/*
 * Provides static input checks; isUrlInvalid returns true for null or for text that
 * Patterns.WEB_URL does not match in full.
 */
package de.ixralio.lead2.util;

import android.util.Log;
import android.util.Patterns;

public class Validator {

    public static boolean isUrlInvalid(CharSequence value) {

        return value==null || !Patterns.WEB_URL.matcher(value).matches();
    }

    private static boolean isInteger(String s) {
        try {
            int value = Integer.parseInt(s);
            Log.i(Config.LOG_TAG, "Integer: " + value);
        } catch(NumberFormatException | NullPointerException e) {
            return false;
        }
        return true;
    }
}
