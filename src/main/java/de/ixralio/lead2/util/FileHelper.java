package de.ixralio.lead2.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    /**
     * The app's folder in external files storage, which holds "photos" (with "thumb") and
     * "signature". With create set, a missing folder is made.
     */
    public static String getPath(Context context, boolean create) {
        File path = new File(context.getExternalFilesDir(null), context.getPackageName());
        if (create && !path.exists() && !path.mkdirs()) {
            Log.e(Config.LOG_TAG, "Can't create " + path.getAbsolutePath());
        }
        return path.getAbsolutePath();
    }

    public static String getPhotoPath(Context context) {
        return new File(getPath(context, false), "photos").getAbsolutePath();
    }

    public static String getPhotoThumbPath(Context context) {
        return new File(getPhotoPath(context), "thumb").getAbsolutePath();
    }

    public static String getSignaturePath(Context context) {
        return new File(getPath(context, false), "signature").getAbsolutePath();
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        try (InputStream is = new FileInputStream(source)) {
            copyStream(is, dest);
        }
    }

    /**
     * Writes everything the stream gives into dest; the caller closes the stream.
     */
    public static void copyStream(InputStream is, File dest) throws IOException {
        try (OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }
}
