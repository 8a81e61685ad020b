/*
 * Clears stored data on request, one button per kind: settings, the lead, exhibitor, question and
 * option tables, the photos and signature folders, or the whole app data directory. The three file
 * buttons share deleteDir, a recursive delete. Each button shows an "OK" toast when it is done;
 * the file buttons show it only when the delete fully succeeded.
 */
package de.ixralio.lead2.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.model.Option;
import de.ixralio.lead2.model.Question;
import de.ixralio.lead2.util.FileHelper;

import java.io.File;

public class ManageSpaceActivity extends BaseActivity {

    /**
     * Name of the native library folder, which is left in place when all app data is cleared.
     */
    private static final String LIB_FOLDER = "lib";
    private static final String TAG = "ManageSpaceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_space);

        Button btnSettings = findViewById(R.id.clear_settings_button);
        btnSettings.setOnClickListener(v -> {
            settings.clear();
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });

        Button btnDatabases = findViewById(R.id.clear_databases_button);
        btnDatabases.setOnClickListener(v -> {
            // Each model table is emptied in turn, and the toast appears whatever the outcome.
            Lead.deleteAll(Lead.class);
            Exhibitor.deleteAll(Exhibitor.class);
            Question.deleteAll(Question.class);
            Option.deleteAll(Option.class);
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });

        Button btnData = findViewById(R.id.clear_data_button);
        btnData.setOnClickListener(v -> clearApplicationData());

        Button btnPhotos = findViewById(R.id.delete_photos_button);
        btnPhotos.setOnClickListener(v -> {
            String path = FileHelper.getPath(ManageSpaceActivity.this, false);
            File file = new File(path);

            // If the base path returned by FileHelper does not exist, nothing is deleted and no
            // toast appears.
            if (!file.exists())
                return;

            file = new File(file, "photos");

            // A photos folder that does not exist makes delete return false, so no toast appears.
            if (deleteDir(file))
                Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });

        Button btnSignatures = findViewById(R.id.delete_signatures_button);
        btnSignatures.setOnClickListener(v -> {
            String path = FileHelper.getPath(ManageSpaceActivity.this, false);
            File file = new File(path);

            if (!file.exists())
                return;

            file = new File(file, "signature");

            if (deleteDir(file))
                Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });
    }

    public void clearApplicationData() {
        File cacheDirectory = getCacheDir();

        if (cacheDirectory == null || cacheDirectory.getParent() == null)
            return;

        // The parent of the cache directory is taken as the app's data directory.
        File applicationDirectory = new File(cacheDirectory.getParent());

        // Starts true, so a directory with no entries, or one that cannot be listed, still shows
        // the toast.
        boolean deleted = true;
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();

            if (fileNames != null) {
                // Everything except the native library folder is removed
                for (String fileName : fileNames) {
                    if (!LIB_FOLDER.equals(fileName)) {
                        File file = new File(applicationDirectory, fileName);
                        // Every entry is attempted, also after a failure.
                        deleted = deleteDir(file) && deleted;
                    }
                }
            }
        }

        // As for photos and signatures, the toast appears only when everything was removed.
        if (deleted)
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
    }


    /**
     * Deletes depth-first and goes on past a child that cannot be removed; the directory itself
     * then stays. A plain file is deleted directly. Null, or an unreadable listing, returns false.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) return false;

            for (String s : children) {
                boolean success = deleteDir(new File(dir, s));
                if (!success) {
                    // Only the child's name, not its full path, is logged.
                    Log.w(TAG, "File NOT deleted " + s);
                }
            }
        }
        // The directory is empty unless a child stayed, and then this delete fails
        return dir != null && dir.delete();
    }
}
