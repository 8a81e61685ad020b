/*
 * Drives LoginActivity under Robolectric through each route to an exhibitor code: camera scan,
 * debug pick, NFC tag and the hidden code keypad. It then covers the PIN pad that follows a match,
 * the logout and settings menu items, and the choice of scanner screen. Every test stores the
 * event and grants the camera permission in setUp before start() builds the activity, so codes are
 * looked up against known exhibitors. Lookups run on AsyncTask's serial executor, so a test calls
 * settle() before it reads the shown name through shown().
 */
package de.ixralio.lead2.activity;

import static de.ixralio.lead2.TestData.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.ixralio.lead2.R;
import de.ixralio.lead2.TestData;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Exhibitor login: the four ways to a code, the exhibitor PIN, the settings PIN and the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Set by start(). tag() uses it to hand new intents to the running activity, so start() must
     * come first.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    /**
     * Runs before each test. The event data and the camera permission must both be in place before
     * start() builds the activity.
     */
    @Before
    public void setUp() throws Exception {
        TestData.storeEvent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // menu are ready for clicks.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
    }

    /** Waits for the lookups queued on AsyncTask's serial executor, then runs their results. */
    private static void settle() throws Exception {
        // The no-op task is queued behind every lookup already on the serial executor, so its
        // completion means they have all run. The ten-second limit makes a stuck lookup throw
        // instead of hanging the test.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
        // Results are posted to the main looper, which Robolectric runs only when idled, so the UI
        // changes happen here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown() {
        TextView name = login.findViewById(R.id.exhibitor_name);
        // null means no exhibitor is shown: a hidden name view counts as no match even if it still
        // holds text.
        return name.getVisibility() == View.VISIBLE ? name.getText().toString() : null;
    }

    @Test
    public void scannedCodeThenRightPinOpensLeadScan() throws Exception {
        start();
        // With no flash settings, the login button starts the library's CaptureActivity. Only the
        // intent is checked; the scanner itself never runs.
        login.findViewById(R.id.button_login).performClick();
        Intent scan = TestData.nextScreen();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result is fed back as if the scanner had returned it, which starts the same
        // lookup the other routes use.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "12345-6789"));
        settle();
        assertEquals("Anna Berg", shown());

        // After a match the PIN pad appears. The right PIN stores exhibitor id 11, opens
        // LeadScanActivity and finishes the login screen.
        pin(login.findViewById(R.id.pin_lock_view), "1234");
        assertEquals(LeadScanActivity.class.getName(), TestData.nextScreen().getComponent().getClassName());
        assertEquals(11, TestData.settings().getExhibitorId());
        assertTrue(login.isFinishing());
    }

    @Test
    public void debugExhibitorAndThreeWrongPinsClose() throws Exception {
        // Debug is set before start() so the screen is built with it. The debug pick may land on
        // either stored exhibitor, so both names are accepted.
        TestData.settings().setDebug(true);
        start();
        shadowOf(login).clickMenuItem(R.id.menuDebug);
        settle();
        assertTrue(java.util.Arrays.asList("Anna Berg", "Ben Kurz").contains(shown()));

        // The eight digits leave the screen open, but the further wrong entry below closes it. No
        // screen opens and the exhibitor id stays 0.
        pin(login.findViewById(R.id.pin_lock_view), "00000000");
        assertFalse(login.isFinishing());
        pin(login.findViewById(R.id.pin_lock_view), "0000");
        assertTrue(login.isFinishing());
        assertNull(TestData.nextScreen());
        assertEquals(0, TestData.settings().getExhibitorId());
    }

    private void tag(int... id) throws Exception {
        // Ids are passed as ints so literals above 0x7F can be written; the cast keeps the low
        // eight bits, so 0xD4 becomes the byte -44.
        byte[] bytes = new byte[id.length];
        for (int i = 0; i < id.length; i++) bytes[i] = (byte) id[i];
        // A mock tag with only an id, no technologies and no extras, is enough for an
        // ACTION_TAG_DISCOVERED intent.
        Tag tag = Tag.createMockTag(bytes, new int[0], new Bundle[0], 0L);
        // newIntent delivers the intent to the already running activity, then settle() waits for
        // the lookup.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        settle();
    }

    @Test
    public void nfcTagIdMatchesXbcInSetByteOrder() throws Exception {
        start();
        tag(0x0A, 0x0B, 0x0C, 0x0D); // reversed by default: 0D0C0B0A is no code
        assertNull(shown());
        // A tag with no match leaves the login button visible.
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_login).getVisibility());

        // The byte order is read at each tag, not at start, because it takes effect when changed
        // on the running activity.
        TestData.settings().setReverse(false);
        tag(0x0A, 0x0B, 0x0C, 0x0D);
        assertEquals("Ben Kurz", shown());

        TestData.settings().setReverse(true);
        // With reversal on, these five bytes are read from last to first and match a stored code,
        // so both four- and five-byte ids work.
        tag(0xD4, 0xC3, 0xB2, 0xA1, 0x04);
        assertEquals("Anna Berg", shown());
    }

    @Test
    public void elevenLogoTapsOpenCodeEntry() throws Exception {
        start();
        View logo = login.findViewById(R.id.intro);
        // Ten taps start nothing; the eleventh opens the code keypad.
        for (int i = 0; i < 10; i++) logo.performClick();
        assertNull(TestData.nextScreen());
        logo.performClick();
        Intent open = TestData.nextScreen();
        // The keypad screen is built from the intent the login screen started, so it gets the same
        // extras.
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, open).setup().get();
        View dash = code.findViewById(R.id.buttonDash);
        MenuItem ok = ((BottomNavigationView) code.findViewById(R.id.bottom_navigation))
                .getMenu().findItem(R.id.menuOk);
        // The keypad enforces five digits, a dash, then four digits. The dash key is off at first,
        // on after five digits and off again once typed.
        assertFalse(dash.isEnabled());

        // Digits 1 to 5 enable the dash key.
        for (int id : new int[]{R.id.button01, R.id.button02, R.id.button03, R.id.button04, R.id.button05})
            code.findViewById(id).performClick();
        assertTrue(dash.isEnabled());
        dash.performClick();
        assertFalse(dash.isEnabled());
        // The code now reads 12345-678, one digit short, so OK stays off.
        for (int id : new int[]{R.id.button06, R.id.button07, R.id.button08})
            code.findViewById(id).performClick();
        assertFalse(ok.isEnabled());
        // The fourth digit after the dash completes the code: OK turns on and the digit keys turn
        // off. Delete drops the 0 and 9 replaces it, giving 12345-6789.
        code.findViewById(R.id.button00).performClick();
        assertTrue(ok.isEnabled());
        assertFalse(code.findViewById(R.id.button01).isEnabled());
        code.findViewById(R.id.buttonDel).performClick();
        assertFalse(ok.isEnabled());
        code.findViewById(R.id.button09).performClick();
        // The keypad returns the code in the CODE extra and finishes.
        code.findViewById(R.id.menuOk).performClick();

        assertTrue(code.isFinishing());
        Intent result = shadowOf(code).getResultIntent();
        assertEquals("12345-6789", result.getStringExtra(CodeActivity.CODE));
        // The result is passed back by hand, since the two activities run separately here.
        shadowOf(login).receiveResult(open, shadowOf(code).getResultCode(), result);
        settle();
        assertEquals("Anna Berg", shown());
    }

    @Test
    public void menuLogoutAndSettingsPin() throws Exception {
        // An exhibitor id is stored before start so logout has something to clear.
        TestData.settings().setExhibitorId(11);
        start();
        shadowOf(login).clickMenuItem(R.id.menuLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm click posts its work, and idling runs it before the id is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, TestData.settings().getExhibitorId());

        shadowOf(login).clickMenuItem(R.id.menuSettings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong settings PIN closes the dialog without opening settings.
        pin(dialog.findViewById(R.id.pin_lock_view), "111111");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(TestData.nextScreen());

        shadowOf(login).clickMenuItem(R.id.menuSettings);
        // The right settings PIN opens SettingsActivity.
        pin(ShadowDialog.getLatestDialog().findViewById(R.id.pin_lock_view), "102004");
        assertEquals(SettingsActivity.class.getName(), TestData.nextScreen().getComponent().getClassName());
    }

    @Test
    public void flashSettingOpensScannerWithTorchButton() {
        // With flash and always-on set, the login button picks CustomScannerActivity instead of
        // the library's scanner.
        TestData.settings().setScanviewFlash(true);
        TestData.settings().setScanviewFlashAlwaysOn(true);
        start();
        login.findViewById(R.id.button_login).performClick();
        Intent scan = TestData.nextScreen();
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());

        CustomScannerActivity scanner = Robolectric.buildActivity(CustomScannerActivity.class, scan).setup().get();
        TextView torch = scanner.findViewById(R.id.switch_flashlight);
        // Always-on starts the torch lit, so the button offers to turn it off; one click flips the
        // label.
        assertEquals(scanner.getString(R.string.turn_off_flashlight), torch.getText().toString());
        torch.performClick();
        assertEquals(scanner.getString(R.string.turn_on_flashlight), torch.getText().toString());
    }
}
