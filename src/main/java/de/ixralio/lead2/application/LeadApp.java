/*
 * Application class that holds app-wide state and small helpers. It keeps the PIN dialog shown by
 * BaseActivity, a logged-in flag, version and device-id lookups from the package manager and
 * secure settings, and menu shortcuts that open the sync and lead-list screens.
 */
package de.ixralio.lead2.application;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.pm.PackageInfoCompat;

import de.ixralio.lead2.activity.LeadListActivity;
import de.ixralio.lead2.activity.SyncActivity;

public class LeadApp extends Application {

    /**
     * The PIN dialog currently shown by BaseActivity.passwordDialog.
     */
    public static AlertDialog alertDialog;

    /**
     * An instance field of the Application, so it lasts as long as the process.
     */
    public boolean loggedIn;

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup yields null, which the version getters turn into "" and 0.
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // The long form keeps the major bits that newer platforms add to the version code.
        return info != null ? PackageInfoCompat.getLongVersionCode(info) : 0;
    }

    public static String getVersionCodeString(Context context) {
        return String.valueOf(getVersionCode(context));
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Called on the application from several screens' menus, so a new task is needed.
     */
    public void menuSync() {
        startActivity(new Intent(this, SyncActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Starts the lead list in a new task, the same way menuSync does.
     */
    public void menuLeadList() {
        startActivity(new Intent(this, LeadListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
