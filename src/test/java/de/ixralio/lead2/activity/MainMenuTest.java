/*
 * Exercises the options menu of LeadScanActivity with exhibitor 11 logged in: database export and
 * import, sharing the backup, the about dialog and exit. menu() clicks an item and idles the main
 * looper, and confirm() presses the positive button of the newest alert dialog. Tests that look
 * for a started intent read Robolectric's queue and skip entries until the wanted action appears,
 * because the screen may start other activities first.
 */
package de.ixralio.lead2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.ixralio.lead2.R;
import de.ixralio.lead2.TestData;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.util.DatabaseHelper;

import java.io.File;

/** The scan screen's menu: database backup, about and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private LeadScanActivity activity;

    @Before
    public void setUp() throws Exception {
        // Login comes before the activity is built, so the screen is created for exhibitor 11.
        TestData.login(11);
        activity = Robolectric.buildActivity(LeadScanActivity.class).setup().get();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling finishes the work the click posted before the test looks at the result.
        shadowOf(activity.getMainLooper()).idle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void exportThenImportRestoresDeletedLead() {
        Lead lead = new Lead();
        lead.setEid(11);
        lead.save();
        File backup = DatabaseHelper.getBackupFile();
        // Import starts disabled here and turns on only after the export has written the backup.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menuImportDB).isEnabled());

        menu(R.id.menuExportDB);
        confirm();
        assertTrue(backup.exists());
        // The toast names the backup's full path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(backup.getAbsolutePath()));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuImportDB).isEnabled());

        // Deleting the lead after the export means only a working import can bring it back.
        lead.delete();
        menu(R.id.menuImportDB);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Other activities may be started first, so the queue is read until the document picker
        // appears.
        while (!Intent.ACTION_OPEN_DOCUMENT.equals(picker.intent.getAction())) {
            picker = shadowOf(activity).getNextStartedActivityForResult();
        }
        // The picker is started with request code 2.
        assertEquals(2, picker.requestCode);
        // The backup comes back as a content URI of the app's FileProvider authority, as a
        // document picker would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(FileProvider.getUriForFile(activity, "de.ixralio.lead2.provider", backup)));
        assertNotNull(Lead.getLeadByUuid(lead.getUuid()));
    }

    @Test
    public void sendDbSharesBackupAsContentUri() {
        menu(R.id.menuSendDB);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI of the app's provider, and sharing leaves a backup
        // on disk.
        assertEquals("content", uri.getScheme());
        assertEquals("de.ixralio.lead2.provider", uri.getAuthority());
        assertTrue(DatabaseHelper.databaseBackupExists());
    }

    @Test
    public void aboutShowsDeviceIdAndQrCode() {
        // Robolectric leaves ANDROID_ID unset, so a value is written for the dialog to show.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        menu(R.id.menuInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("a1b2c3d4e5f60718"));
        // A drawable in the QR view means the code was rendered.
        assertNotNull(((ImageView) dialog.findViewById(R.id.qr_code)).getDrawable());
    }

    @Test
    public void exitFinishesAndOpensHomeChooser() {
        menu(R.id.menuExit);
        confirm();
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Intents without categories are skipped. The home intent has no component, so the system
        // offers a choice.
        while (home.getCategories() == null || !home.hasCategory(Intent.CATEGORY_HOME)) {
            home = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertNull(home.getComponent());
        // FakeLauncherActivity's enabled state is still the default after exit.
        ComponentName fake = new ComponentName(activity, FakeLauncherActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                activity.getPackageManager().getComponentEnabledSetting(fake));
    }
}
