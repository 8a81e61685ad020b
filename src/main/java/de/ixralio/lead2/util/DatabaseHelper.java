package de.ixralio.lead2.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.orm.SugarContext;
import com.orm.util.ManifestHelper;

import java.io.File;
import java.io.InputStream;

/**
 * Backup and restore of Sugar's database file. Sugar keeps the database open, so it is closed
 * for each copy (the copy is then complete, and an import is read afresh) and opened again after.
 */
public class DatabaseHelper {

    private static final String BACKUP_NAME = "lead2.backup.db";

    /**
     * The file of the manifest meta-data DATABASE, or Sugar's default name.
     */
    public static File getDatabaseFile(Context context) {
        return context.getDatabasePath(ManifestHelper.getDatabaseName(context));
    }

    public static File getBackupFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), BACKUP_NAME);
    }

    public static boolean databaseBackupExists() {
        return getBackupFile().exists();
    }

    public static boolean exportDB(Activity activity) {
        return copy(activity, getDatabaseFile(activity), getBackupFile());
    }

    public static boolean importDB(Activity activity) {
        return copy(activity, getBackupFile(), getDatabaseFile(activity));
    }

    private static boolean copy(Context context, File source, File dest) {
        SugarContext.terminate();
        try {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.e(Config.LOG_TAG, "Can't create " + parent.getAbsolutePath());
            }
            FileHelper.copyFileUsingStream(source, dest);
            return true;
        } catch (Exception e) {
            Log.e(Config.LOG_TAG, "Copy " + source + " to " + dest + " failed", e);
            return false;
        } finally {
            SugarContext.init(context.getApplicationContext());
        }
    }

    /**
     * Copies a picked document over dest (the database, so Sugar is closed around it too). dest
     * is left alone when the document can't be opened.
     */
    public static boolean copyFile(Context context, Uri uri, File dest) {
        SugarContext.terminate();
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                return false;
            }
            FileHelper.copyStream(is, dest);
            return true;
        } catch (Exception e) {
            Log.e(Config.LOG_TAG, "Copy " + uri + " failed", e);
            return false;
        } finally {
            SugarContext.init(context.getApplicationContext());
        }
    }
}
