/*
 * Checks SettingsActivity, and the ManageSpaceActivity its menu opens, with exhibitor 11 logged in
 * and one saved lead. Switch changes are read back through TestData.settings() to show they are
 * stored at once. Reopening the screen shows it reads the stored values on creation. The space
 * test presses each clearing button in turn and checks the tables, folders and data directory on
 * disk.
 */
package de.ixralio.lead2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.ixralio.lead2.R;
import de.ixralio.lead2.TestData;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.model.Option;
import de.ixralio.lead2.model.Question;
import de.ixralio.lead2.util.FileHelper;
import de.ixralio.lead2.util.Settings;

import java.io.File;

/** Settings screen (as the PIN dialog opens it) and Manage space from its menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Settings settings;

    @Before
    public void setUp() throws Exception {
        TestData.login(11);
        // One settings object is kept, and the checks below read through it after the screen
        // writes.
        settings = TestData.settings();
        Lead lead = new Lead();
        lead.setEid(11);
        // One lead for exhibitor 11, so the database summary shows Leads: 1.
        lead.save();
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void switchesStoreAtOnceAndTenHeaderTapsToggleDebug() {
        SettingsActivity activity = open();
        // Keep-on starts set, so the window holds FLAG_KEEP_SCREEN_ON. One click turns it off and
        // stores false.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.findViewById(R.id.keepon).performClick();
        assertFalse(settings.getKeepOn());
        CompoundButton flash = activity.findViewById(R.id.scanview_flash);
        CompoundButton alwaysOn = activity.findViewById(R.id.scanview_flash_always_on);
        // Turning flash off also clears always-on, which depends on it.
        flash.setChecked(true);
        alwaysOn.setChecked(true);
        flash.setChecked(false);
        assertFalse(settings.getScanviewFlashAlwaysOn());
        // The summary counts the stored event's two exhibitors, five questions and five options,
        // plus the one lead.
        assertTrue(((TextView) activity.findViewById(R.id.database_info)).getText().toString()
                .contains("Exhibitors: 2\nLeads: 1 (transferred: 0)\nQuestions: 5\nOptions: 5\nEvent: Demo Fair (1)"));
        assertTrue(((TextView) activity.findViewById(R.id.exhibitor_info)).getText().toString().contains("Anna Berg (11)"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timezone_info).getVisibility());

        // A new instance reads the stored keep-on value, which is now off.
        activity = open();
        assertFalse(((CompoundButton) activity.findViewById(R.id.keepon)).isChecked());
        // Ten taps on the general header toggle debug and show a snackbar whose action undoes it.
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.header_general).performClick();
        // Idling lets the snackbar appear before its action is clicked.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(settings.getDebug());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertFalse(settings.getDebug());

        // Save finishes the screen.
        shadowOf(activity).clickMenuItem(R.id.menuSave);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manageSpaceClearsTablesFoldersAndDataButLib() throws Exception {
        SettingsActivity settingsActivity = open();
        shadowOf(settingsActivity).clickMenuItem(R.id.menuManageSpace);
        // The space screen is built from the intent the settings menu started.
        ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class,
                shadowOf(settingsActivity).getNextStartedActivity()).setup().get();

        activity.findViewById(R.id.clear_databases_button).performClick();
        // All four tables are empty after the databases are cleared.
        assertEquals(0, Lead.count(Lead.class) + Exhibitor.count(Exhibitor.class)
                + Question.count(Question.class) + Option.count(Option.class));

        File thumbs = new File(FileHelper.getPhotoThumbPath(activity));
        File signatures = new File(FileHelper.getSignaturePath(activity));
        // A thumbnail folder with a file is made first. Afterwards the whole photo path is gone
        // while the signature folder remains.
        assertTrue(thumbs.mkdirs() && new File(thumbs, "a.jpg").createNewFile() && signatures.mkdirs());
        activity.findViewById(R.id.delete_photos_button).performClick();
        assertFalse(new File(FileHelper.getPhotoPath(activity)).exists());
        assertTrue(signatures.exists());
        activity.findViewById(R.id.delete_signatures_button).performClick();
        assertFalse(signatures.exists());

        // The cache directory's parent is the app's data directory. Clearing data removes the
        // files folder but keeps lib.
        File data = activity.getCacheDir().getParentFile();
        File lib = new File(data, "lib");
        assertTrue(lib.mkdir() && new File(data, "files/x").mkdirs());
        activity.findViewById(R.id.clear_data_button).performClick();
        assertTrue(lib.exists());
        assertFalse(new File(data, "files").exists());
    }
}
