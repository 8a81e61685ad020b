/*
 * Runs SyncActivity and the upload paths of LeadScanActivity and LeadViewActivity against a local
 * SyncServer. The server is started on a free port with TestData event files and a temporary store
 * folder, and stopped after each test. Sync and upload finish off the main thread, so waitFor()
 * polls a condition with main-looper idles and short sleeps. shows() searches a screen's view tree
 * for a string, scan() feeds a result into the scan menu, and tap() sends a raw touch to a view.
 */
package de.ixralio.lead2.activity;

import static android.os.Looper.getMainLooper;
import static de.ixralio.lead2.TestData.context;
import static de.ixralio.lead2.TestData.pin;
import static de.ixralio.lead2.TestData.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.ixralio.lead2.R;
import de.ixralio.lead2.TestData;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.model.Option;
import de.ixralio.lead2.model.Question;
import de.ixralio.lead2.util.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import syncserver.SyncServer;

/** SyncActivity's event sync and the lead uploads, against the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * A fresh folder per test, where the server keeps uploaded photos and signatures.
     */
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    /**
     * Set by a test or its helpers; it stays null in tests that never start a server, and stop()
     * allows for that.
     */
    private SyncServer server;

    @Before
    public void deviceId() {
        // A device always has one; Robolectric leaves it unset.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void scannedConfigFillsUrlAndSyncStoresEvent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Port 0 lets the server take a free port, and getUrl() gives the address to use.
        server = SyncServer.start(0, new File(TestData.ONE_EVENT), store.getRoot());
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        EditText url = a.findViewById(R.id.url);
        // A finger tap on the locked field asks for the settings PIN; only the right one unlocks it.
        tap(url);
        pin(ShadowDialog.getLatestDialog().findViewById(R.id.pin_lock_view), "111111");
        shadowOf(getMainLooper()).idle();
        // The wrong PIN keeps the field locked; the right one below enables it.
        assertFalse(url.isEnabled());
        tap(url);
        pin(ShadowDialog.getLatestDialog().findViewById(R.id.pin_lock_view), "102004");
        assertTrue(url.isEnabled());
        url.setText("no url");
        // Text that is not a URL fails validation on the field itself.
        a.findViewById(R.id.sync).performClick();
        assertEquals(a.getString(R.string.error_invalid_url), url.getError().toString());

        // A JSON object without the u key is rejected as a config code.
        scan(a, "{\"x\": 1}");
        assertTrue(shows(a, R.string.invalid_config_code));
        // An ordinary QR code with plain text is no config code either.
        scan(a, "Hello fair");
        assertTrue(shows(a, R.string.invalid_config_code));
        // The server URL ends in one character more than base. The scanned config holds the
        // shorter form, yet after the sync the settings hold the full server URL again.
        String base = server.getUrl().substring(0, server.getUrl().length() - 1);
        // A JSON object with key u fills the URL field with its value.
        scan(a, "{\"u\": \"" + base + "\"}");
        assertEquals(base, url.getText().toString());

        a.findViewById(R.id.sync).performClick();
        // The finished sync stores the event's two exhibitors, five questions and five options
        // with the event's id and title, then opens LoginActivity.
        waitFor(a::isFinishing);
        assertEquals(server.getUrl(), settings().getUrl());
        assertEquals(2, Exhibitor.count(Exhibitor.class));
        assertEquals(5, Question.count(Question.class));
        assertEquals(5, Option.count(Option.class));
        assertEquals(1, settings().getEventId());
        assertEquals("Demo Fair", settings().getEventTitle());
        assertFalse(settings().isNotConfigured());
        assertEquals(LoginActivity.class.getName(), TestData.nextScreen().getComponent().getClassName());
    }

    @Test
    public void twoEventsShowPickerAndChosenOneIsSynced() throws Exception {
        // With two events on the server, a picker lists both, and item 1 picks the second.
        SyncActivity a = sync(TestData.TWO_EVENTS);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(1);
        waitFor(a::isFinishing);
        assertEquals(2, settings().getEventId());
        assertEquals("Spring Expo", settings().getEventTitle());
        // Exhibitor 21 and option 401 come only from the second event, so they show that event's
        // data was stored.
        assertEquals("Carla Lenz", Exhibitor.getExhibitorByEid(21).getName());
        // This event's server keys its option by "id".
        assertEquals("Yes", Option.getOptionByOid(401).getName());
    }

    @Test
    public void wrongEventConfirmWipesAndSyncsAgain() throws Exception {
        // Settings name event 7 while the server offers event 1, so the sync asks first.
        // Confirming deletes local leads, then stores event 1.
        TestData.login(11);
        settings().setEventId(7);
        new Lead().save();
        SyncActivity a = sync(TestData.ONE_EVENT);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(1, settings().getEventId());
        assertEquals(0, Lead.count(Lead.class));
        assertEquals(2, Exhibitor.count(Exhibitor.class));
        assertEquals(LoginActivity.class.getName(), TestData.nextScreen().getComponent().getClassName());
    }

    @Test
    public void menuResetClearsAll() throws Exception {
        TestData.login(11);
        new Lead().save();
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // Confirming reset clears the configuration, both ids and all four tables.
        shadowOf(a).clickMenuItem(R.id.menuReset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(settings().isNotConfigured());
        assertEquals(0, settings().getEventId() + settings().getExhibitorId());
        assertEquals(0, Exhibitor.count(Exhibitor.class) + Question.count(Question.class)
                + Option.count(Option.class) + Lead.count(Lead.class));
    }

    @Test
    public void bottomSyncUploadsLeadWithPhotoAndSignature() throws Exception {
        Lead lead = lead();
        // Port 1 on loopback normally refuses connections, so the first sync fails with the
        // connection error and the sync item comes back enabled.
        settings().setUrl("http://127.0.0.1:1/");
        LeadScanActivity a = Robolectric.buildActivity(LeadScanActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.menuSync);
        waitFor(() -> shows(a, R.string.connection_error) && nav.getMenu().findItem(R.id.menuSync).isEnabled());
        // A failed upload leaves the lead marked as not transferred.
        assertFalse(Lead.getLeadByUuid(lead.getUuid()).getTransfered());

        settings().setUrl(server.getUrl());
        nav.setSelectedItemId(R.id.menuSync);
        waitFor(() -> Lead.getLeadByUuid(lead.getUuid()).getTransfered());
        // The server holds the lead's comment and the photo and signature files under photos/ and
        // signature/.
        assertEquals("old", server.getLead(lead.getUuid()).get("comment").getAsString());
        assertTrue(new File(server.getStoreDir(), "photos/" + lead.getFilename()).exists());
        assertTrue(new File(server.getStoreDir(), "signature/" + lead.getFilenamesignature()).exists());
    }

    @Test
    public void uploadSendsOnlyTheFilesOfTheTenLeadsItSends() throws Exception {
        // Eleven leads in all: the one from lead(), nine without files, then one more with files.
        lead();
        for (int i = 0; i < 9; i++) new Lead().save();
        Lead eleventh = withFiles(new Lead());
        LeadScanActivity a = Robolectric.buildActivity(LeadScanActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menuSync);
        // One sync sends ten leads, and the files of the last saved lead are not among them.
        waitFor(() -> server.getLeads().size() == 10);
        assertFalse(new File(server.getStoreDir(), "photos/" + eleventh.getFilename()).exists());
        assertFalse(new File(server.getStoreDir(), "signature/" + eleventh.getFilenamesignature()).exists());
    }

    @Test
    public void liveSaveUploadsAndDeletesWithSetting() throws Exception {
        Lead lead = lead();
        // With delete-after-sync on, local leads are removed once uploaded, so the count falls to
        // zero.
        settings().setDeleteRecordAfterSync(true);
        LeadScanActivity a = Robolectric.buildActivity(LeadScanActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottom_navigation);
        // Save (the Next item while signatures are off) is enabled once a photo is taken.
        nav.getMenu().findItem(R.id.menuNext).setEnabled(true);
        // Saving on the scan screen uploads at once: the new lead and the already saved one both
        // reach the server.
        nav.setSelectedItemId(R.id.menuNext);
        waitFor(() -> Lead.count(Lead.class) == 0);
        assertEquals(2, server.getLeads().size());
        assertTrue(server.getLeads().containsKey(lead.getUuid()));
    }

    @Test
    public void leadViewSaveUploadsChangedComment() throws Exception {
        Lead lead = lead();
        LeadViewActivity a = Robolectric.buildActivity(LeadViewActivity.class,
                new Intent(context(), LeadViewActivity.class).putExtra("lead", lead)).setup().get();
        ((EditText) a.findViewById(R.id.comment)).setText("new");
        shadowOf(a).clickMenuItem(R.id.menuSave);
        waitFor(a::isFinishing);
        assertEquals("new", server.getLead(lead.getUuid()).get("comment").getAsString());
        assertTrue(Lead.getLeadByUuid(lead.getUuid()).getTransfered());
    }

    /**
     * Starts a server with the given event data, points the URL field at it and presses sync. The
     * caller waits for the outcome.
     */
    private SyncActivity sync(String data) throws Exception {
        server = SyncServer.start(0, new File(data), store.getRoot());
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.url)).setText(server.getUrl());
        a.findViewById(R.id.sync).performClick();
        return a;
    }

    /** A logged-in exhibitor 11 with a saved lead whose photo and signature files exist. */
    private Lead lead() throws Exception {
        server = SyncServer.start(0, new File(TestData.ONE_EVENT), store.getRoot());
        TestData.login(11);
        settings().setUrl(server.getUrl());
        Lead lead = new Lead();
        lead.setEid(11);
        lead.setComment("old");
        return withFiles(lead);
    }

    /** Saves the lead with a photo and a signature file on disk. */
    private static Lead withFiles(Lead lead) throws Exception {
        // File names built from the UUID keep each lead's files apart.
        lead.setFilename(lead.getUuid() + ".jpg");
        lead.setFilenamesignature(lead.getUuid() + ".png");
        lead.save();
        // The files are written under FileHelper's photo and signature paths after the lead is
        // saved.
        write(new File(FileHelper.getPhotoPath(context()), lead.getFilename()));
        write(new File(FileHelper.getSignaturePath(context()), lead.getFilenamesignature()));
        return lead;
    }

    private static void write(File file) throws Exception {
        // mkdirs creates the folder on first use; the three bytes only need to exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
    }

    private static void scan(Activity a, String contents) {
        shadowOf(a).clickMenuItem(R.id.menuScan);
        // The scanner started for result is answered with SCAN_RESULT, the key the ZXing scanner
        // returns.
        Intent scanner = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        shadowOf(getMainLooper()).idle();
    }

    private static void tap(View v) {
        // A down and up pair at (1,1) goes through touch dispatch as a finger tap does, and the
        // idle then shows any dialog it opened.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 polls with 25 ms sleeps allow about ten seconds before the test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idle();
            // The check follows the idle, so results already posted to the main looper count.
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    private static boolean shows(Activity a, int text) {
        return shows(a.getWindow().getDecorView(), a.getString(text));
    }

    private static boolean shows(View v, String text) {
        // contentEquals compares against any CharSequence, styled or plain.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        // The search is depth first through child views; for a view that is not a group the loop
        // ends at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
