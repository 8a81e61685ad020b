/*
 * Robolectric tests of the screens that show stored leads. Setup stores two leads for exhibitor
 * 11, makes the first a minute older, opens the scan screen and reaches the list through its menu.
 * The next helper checks which activity the app started and builds it from that intent, so each
 * test moves through list, lead detail, OCR text and full-size photo as a user would.
 */
package de.ixralio.lead2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.ixralio.lead2.R;
import de.ixralio.lead2.TestData;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;

/** Lead list, lead view, OCR view and full-size image on two stored leads of exhibitor 11. */
@RunWith(RobolectricTestRunner.class)
public class LeadScreensTest {

    private ListView list;

    /** Stores an older and a newer lead, then opens the list from the scan screen's menu. */
    @Before
    public void openList() throws Exception {
        TestData.login(11);
        TestData.settings().setLiveMode(false);
        Lead older = lead("Maria Berg", "Acme");
        // Both leads are saved at nearly the same moment, so lowering one TIMESTAMP by 60 makes
        // the newest-first order certain: Otto Kurz lists first.
        Lead.executeQuery("UPDATE LEAD SET TIMESTAMP = TIMESTAMP - 60 WHERE ID = ?", "" + older.getId());
        lead("Otto Kurz", "Zeta");
        Activity scan = Robolectric.buildActivity(LeadScanActivity.class).setup().get();
        shadowOf(scan).clickMenuItem(R.id.menuLeadList);
        list = next(LeadListActivity.class).findViewById(android.R.id.list);
        // Runs queued main-thread work so the list's rows are laid out before children are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsNewestFirstSearchesAndDeletes() {
        LeadListActivity activity = (LeadListActivity) list.getContext();
        assertEquals("2 leads", activity.getSupportActionBar().getSubtitle());
        assertEquals("Otto Kurz", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menuSearch).getActionView();
        // "Mar" leaves only Maria Berg; submit is false, so filtering follows the typed text.
        search.setQuery("Mar", false);
        assertEquals(1, list.getCount());
        assertEquals("Maria Berg", ((Lead) list.getItemAtPosition(0)).getName());

        // Long press, Delete in the context menu, Yes.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One row remains and it is Otto Kurz, so Maria Berg was deleted and the other lead shows
        // again; the table holds one lead.
        assertEquals(1, list.getCount());
        assertEquals("Otto Kurz", ((Lead) list.getItemAtPosition(0)).getName());
        assertEquals(1, Lead.count(Lead.class));
    }

    @Test
    public void viewSavesPriorityAndCommentShowsOcrAndImage() throws Exception {
        // Row 1 is the older lead, Maria Berg of Acme, whose company the OCR screen shows below.
        list.performItemClick(list.getChildAt(1), 1, 0);
        LeadViewActivity view = next(LeadViewActivity.class);
        Lead lead = (Lead) list.getItemAtPosition(1);

        view.findViewById(R.id.priority3).performClick();
        // Tapping priority 3 is saved at once, with no save action.
        assertEquals(3, Lead.findById(Lead.class, lead.getId()).getPriority());
        ((EditText) view.findViewById(R.id.comment)).setText("Call back");
        // Back must save the comment and finish the screen.
        view.onBackPressed();
        assertEquals("Call back", Lead.findById(Lead.class, lead.getId()).getComment());
        assertTrue(view.isFinishing());
        // Opened again from the list, the lead shows its priority, and a comment save keeps it.
        ListView again = Robolectric.buildActivity(LeadListActivity.class).setup().get().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        again.performItemClick(again.getChildAt(1), 1, 0);
        LeadViewActivity reopened = next(LeadViewActivity.class);
        ((EditText) reopened.findViewById(R.id.comment)).setText("Call again");
        // Saving from the menu writes the new comment, and the priority 3 stored earlier must
        // still read back.
        shadowOf(reopened).clickMenuItem(R.id.menuSave);
        assertEquals("Call again", Lead.findById(Lead.class, lead.getId()).getComment());
        assertEquals(3, Lead.findById(Lead.class, lead.getId()).getPriority());

        // The OCR screen shows the company with its label, and the phone row is hidden because the
        // lead has no phone.
        shadowOf(view).clickMenuItem(R.id.menuOcr);
        Activity ocr = next(LeadOcrViewActivity.class);
        assertEquals("Company: Acme", ((TextView) ocr.findViewById(R.id.company)).getText().toString());
        assertEquals(View.GONE, ocr.findViewById(R.id.phone).getVisibility());

        File photo = new File(FileHelper.getPhotoPath(view), lead.getFilename());
        // No capture ran, so the photo folder may not exist yet; a 40 by 30 JPEG is written under
        // the lead's filename for the image screen to load.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        view.findViewById(R.id.preview).performClick();
        Activity image = next(ImageViewActivity.class);
        View loading = image.findViewById(R.id.loading);
        ImageView zoom = image.findViewById(R.id.image);
        // Ion starts loading when its drawable is first drawn; Robolectric draws nothing itself.
        zoom.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        // Up to 100 rounds of 100 ms, about 10 s, until the loading indicator hides, running
        // main-thread callbacks each round.
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, loading.getVisibility());
        // A positive width shows a real image has replaced any placeholder.
        assertTrue(zoom.getDrawable().getIntrinsicWidth() > 0);
    }

    private static Lead lead(String name, String company) {
        Lead lead = new Lead();
        // Eid 11 matches the logged-in exhibitor, so both leads appear in that exhibitor's list.
        lead.setEid(11);
        lead.setName(name);
        lead.setCompany(company);
        lead.setComment("Met at booth");
        // The photo name is derived from the lead's uuid, as a capture would name it.
        lead.setFilename(lead.getUuid() + ".jpg");
        lead.save();
        return lead;
    }

    /** Builds the screen the app started last, skipping the permission request (no component). */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent = TestData.nextScreen();
        // Fails unless the started screen is the expected type, then builds it with the very
        // intent the app sent, so its extras reach the screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
