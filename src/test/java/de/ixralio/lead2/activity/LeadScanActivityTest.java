/*
 * Robolectric tests of the lead capture screen, each starting logged in as exhibitor 11 with live
 * mode off and camera permission granted. The camera helper taps Add, writes a JPEG to the path
 * the activity chose and delivers the camera result; await then polls the database until the lead
 * from the OCR step appears. The JPEGs carry the card text in a comment segment, and the tests
 * expect its labelled lines to come back as name, company and email. Form actions go through the
 * bottom navigation menu.
 */
package de.ixralio.lead2.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hbb20.CountryCodePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import de.ixralio.lead2.R;
import de.ixralio.lead2.TestData;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.util.FileHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** The capture job of the main screen: camera or picked image, OCR, details, signature, save. */
@RunWith(RobolectricTestRunner.class)
public class LeadScanActivityTest {

    /**
     * Three labelled lines; the first test expects each value after its label to land in the name,
     * company and email fields.
     */
    private static final String CARD = "Name: Anna Berg\nCompany: Berg GmbH\nEmail: a@b.example";
    private LeadScanActivity activity;

    @Before
    public void setUp() throws Exception {
        // Login and settings come before the activity is built, so its create and resume already
        // see exhibitor 11 and camera access.
        TestData.login(11);
        TestData.settings().setLiveMode(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(LeadScanActivity.class).setup().get();
    }

    @Test
    public void cameraCardIsReadAndSavedWithDetails() throws Exception {
        // The photo and its thumbnail are both named by the lead's uuid plus ".jpg".
        Lead lead = camera(CARD);
        assertEquals("Anna Berg", text(R.id.name));
        assertEquals("Berg GmbH", text(R.id.company));
        assertEquals("a@b.example", text(R.id.email));
        assertTrue(new File(FileHelper.getPhotoPath(activity), lead.getUuid() + ".jpg").exists());
        assertTrue(new File(FileHelper.getPhotoThumbPath(activity), lead.getUuid() + ".jpg").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment).getVisibility());

        ((EditText) activity.findViewById(R.id.comment)).setText(" Met at booth ");
        ((CountryCodePicker) activity.findViewById(R.id.select_country)).setCountryForNameCode("AT");
        // choose opens each dropdown and taps the entry whose text equals the string resource.
        choose(R.id.select_job_role, R.string.list_job_role_3);
        choose(R.id.select_follow_up_priority, R.string.list_follow_up_priority_1);
        activity.findViewById(R.id.priority2).performClick();
        // Signatures are not enabled in this test, so Next saves directly: signed is false and the
        // preview is hidden afterwards.
        tap(R.id.menuNext);

        Lead saved = Lead.getLeadByUuid(lead.getUuid());
        assertEquals(11, saved.getJsonObject().get("eid").getAsInt());
        assertEquals("Anna Berg", saved.getName());
        assertEquals("Berg GmbH", saved.getCompany());
        assertEquals("a@b.example", saved.getEmail());
        assertEquals(lead.getUuid() + ".jpg", saved.getFilename());
        // The comment was typed with spaces around it; the saved value is expected trimmed.
        assertEquals("Met at booth", saved.getComment());
        // Only requires the code to appear somewhere in the stored country value.
        assertTrue(saved.getCountry().contains("AT"));
        assertEquals(activity.getString(R.string.list_job_role_3), saved.getJobrole());
        assertEquals(activity.getString(R.string.list_follow_up_priority_1), saved.getFollowuppriority());
        assertEquals(2, saved.getPriority());
        assertFalse(saved.getJsonObject().get("signed").getAsBoolean());
        assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
    }

    @Test
    public void pickedImageWithoutCardTextThenSignature() throws Exception {
        // With signatures enabled, Next shows the signature box instead of finishing the lead.
        TestData.settings().setEnableSignature(true);
        shadowOf(activity).clickMenuItem(R.id.menuPickImage);
        // The started pick intent is kept so the result is delivered to that same request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = new File(activity.getCacheDir(), "card.jpg");
        // An empty comment makes a valid image with no card text, so the lead has no name and the
        // name field stays hidden.
        Files.write(file.toPath(), jpeg(""));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Lead lead = await();
        assertNull(lead.getName());
        assertEquals(View.GONE, activity.findViewById(R.id.name).getVisibility());
        assertEquals("", text(R.id.email));

        tap(R.id.menuNext);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signature_box).getVisibility());
        // Runs the main-thread work queued by showing the box before the pad receives touches.
        shadowOf(getMainLooper()).idle();
        View pad = activity.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // Down, move and up, 50 ms apart, draw one stroke from (10, 10) to (90, 60), which is what
        // must enable the save button.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 60, 0));
        assertTrue(activity.findViewById(R.id.save_signature).isEnabled());
        activity.findViewById(R.id.save_signature).performClick();

        Lead saved = Lead.getLeadByUuid(lead.getUuid());
        assertTrue(saved.getJsonObject().get("signed").getAsBoolean());
        // The lead stores the signature's file name, and the file must exist in the signature
        // folder.
        assertTrue(new File(FileHelper.getSignaturePath(activity), saved.getFilenamesignature()).exists());
    }

    @Test
    public void cancelDeletesPhotoAndClearsForm() throws Exception {
        Lead lead = camera(CARD);
        File photo = new File(FileHelper.getPhotoPath(activity), lead.getFilename());
        File thumb = new File(FileHelper.getPhotoThumbPath(activity), lead.getFilename());
        // Cancel must remove the photo, its thumbnail and the stored lead, leaving zero rows and
        // an emptied form.
        tap(R.id.menuCancel);
        assertFalse(photo.exists());
        assertFalse(thumb.exists());
        assertEquals(0, Lead.count(Lead.class));
        assertEquals(View.GONE, activity.findViewById(R.id.name).getVisibility());
        assertEquals("", text(R.id.email));
    }

    @Test
    public void cameraResultReachesScreenRecreatedMeanwhile() throws Exception {
        tap(R.id.menuAdd);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // outputPath is the private field holding where the camera was told to write; the test
        // writes the card there as the camera app would.
        Files.write(Paths.get((String) ReflectionHelpers.getField(activity, "outputPath")), jpeg(CARD));
        // The system keeps the saved state as a parcel while the camera app is in front.
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the bundle back out of a Parcel forces everything in it to survive flattening;
        // the app's class loader lets app classes in it be resolved.
        state = parcel.readBundle(Lead.class.getClassLoader());
        // A new instance built from the restored state, not the old one, gets the camera result,
        // as after the system recreated the screen.
        activity = Robolectric.buildActivity(LeadScanActivity.class).setup(state).get();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals("Anna Berg", await().getName());
    }

    @Test
    public void frontPageTimerClearsFormAfter120Seconds() throws Exception {
        // Front page mode starts the reset timer: at 119 s the preview still shows, one more
        // second reaches 120 s and the form is cleared.
        TestData.settings().setFrontpage(true);
        camera(CARD);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
        assertEquals("", text(R.id.email));
    }

    @Test
    public void logoutYesOpensLogin() {
        activity.findViewById(R.id.button_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the Yes click queued; afterwards the exhibitor id must be 0 and login must be
        // started.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, TestData.settings().getExhibitorId());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLogoutAfterFiveMinutesOpensLogin() {
        TestData.settings().setAutoLogout(true);
        // A second scan screen is built after auto logout is switched on, so its lifecycle reads
        // that setting.
        ActivityController<LeadScanActivity> scan = Robolectric.buildActivity(LeadScanActivity.class).setup();
        // Settings keeps the last activity time under "time" in the "leadscan" preferences.
        TestData.context().getSharedPreferences("leadscan", 0).edit()
                .putLong("time", System.currentTimeMillis() - 301000).commit();
        // 301000 ms is five minutes and one second back, just past the limit; pausing and resuming
        // lets the screen check the time again, open login and finish.
        scan.pause().resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(scan.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scan.get().isFinishing());
    }

    /** Taps Add, writes the photo the camera app would write and returns the OCR-stored lead. */
    private Lead camera(String card) throws Exception {
        tap(R.id.menuAdd);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera must be given an output location; the test then writes to the path the
        // activity recorded.
        assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(Paths.get((String) ReflectionHelpers.getField(activity, "outputPath")), jpeg(card));
        // The result carries no data, so the photo can only be found at the output path.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        return await();
    }

    private Lead await() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, waiting for work off the main looper; each round
        // runs queued main-thread callbacks so results can be stored.
        for (int i = 0; i < 200 && Lead.count(Lead.class) == 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return Lead.first(Lead.class);
    }

    /** Opens a Droppy menu by its button and taps the entry with that text. */
    private void choose(int button, int entry) {
        activity.findViewById(button).performClick();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings ignoring case, so the loop keeps only the view
        // whose text equals the entry exactly.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(entry), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(activity.getString(entry))) {
                while (!v.hasOnClickListeners()) v = (View) v.getParent();
                // The while above climbs from the text view to the nearest ancestor with a click
                // listener, the menu row, and clicks that.
                v.performClick();
                break;
            }
        }
    }

    private void tap(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu().performIdentifierAction(id, 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A small real JPEG whose comment segment carries the card text. */
    static byte[] jpeg(String text) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A new BufferedImage starts all zero, so this is an 8 by 8 black JPEG, kept tiny on
        // purpose.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
        byte[] b = image.toByteArray();
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The comment segment is spliced right after the 2-byte start-of-image marker, before the
        // encoder's own segments.
        out.write(b, 0, 2);
        // The 16-bit big-endian length counts its own 2 bytes plus the text: 10 text bytes give
        // 12, written as 0x00, 0x0C; the text must stay under 65534 bytes to fit.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) ((t.length + 2) >> 8), (byte) (t.length + 2)});
        out.write(t);
        out.write(b, 2, b.length - 2);
        return out.toByteArray();
    }
}
