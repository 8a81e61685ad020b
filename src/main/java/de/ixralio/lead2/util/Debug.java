/*
 * Static checks for debug state: whether the build is debuggable, whether the stored debug setting
 * is on, and whether USB debugging is enabled in the global settings.
 */
package de.ixralio.lead2.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Debug {

    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The stored debug flag or a debug build, as Settings.isDebug.
     */
    public static boolean isDebugEnabled(Context context) {
        return new Settings(context).isDebug();
    }

    public static boolean isUSBDebuggingEnabled(Context context) {
        // An absent setting reads as 0, meaning off.
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                android.provider.Settings.Global.ADB_ENABLED, 0) == 1;
    }
}
