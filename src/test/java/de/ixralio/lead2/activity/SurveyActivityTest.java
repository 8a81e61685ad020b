/*
 * Covers SurveyActivity, both opened from LeadViewActivity's survey tab and opened directly with a
 * lead extra. Answer views use the question or option id as their view id, so the tests find them
 * by number. Answers are stored on the lead as a JSON list of qid and value pairs. The first test
 * passes the result back to the lead view; the second checks back-press with autosave on and off.
 */
package de.ixralio.lead2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.ixralio.lead2.R;
import de.ixralio.lead2.TestData;
import de.ixralio.lead2.model.Lead;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    /** Exhibitor 11's questions: 102 text, 104 radio (options 201, 202), 105 checkboxes (203-205). */
    @Test
    public void answersFromTheSurveyTabAreStoredAndBadged() throws Exception {
        TestData.login(11);
        TestData.settings().setLiveMode(false);
        // Emoji removal is on, so the stored text loses the robot emoji.
        TestData.settings().setRemoveEmojis(true);
        Lead lead = new Lead();
        lead.setEid(11);
        lead.save();
        LeadViewActivity view = Robolectric.buildActivity(LeadViewActivity.class,
                new Intent().putExtra("lead", lead)).setup().get();
        BottomNavigationView nav = view.findViewById(R.id.bottom_navigation);
        // There is no badge while the lead has no answers.
        assertNull(nav.getBadge(R.id.menuSurvey));

        nav.setSelectedItemId(R.id.menuSurvey);
        // Selecting the survey tab starts SurveyActivity, and that intent is used to build the
        // survey screen.
        Intent started = shadowOf(view).getNextStartedActivity();
        Activity survey = Robolectric.buildActivity(SurveyActivity.class, started).setup().get();
        ((EditText) survey.findViewById(102)).setText("Robots \uD83E\uDD16");
        // 202 is the second option of radio question 104 and 204 one of question 105's checkboxes.
        // The JSON stores the radio as a number and the checkboxes as a list.
        survey.findViewById(202).performClick();
        survey.findViewById(204).performClick();
        shadowOf(survey).clickMenuItem(R.id.menuSave);
        // Save sets RESULT_OK with the lead in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());

        // Passing the result back makes the lead view store the survey and add the badge.
        shadowOf(view).receiveResult(started, Activity.RESULT_OK, shadowOf(survey).getResultIntent());
        // The emoji is gone (removeEmojis on) and the blank before it trimmed.
        assertEquals("[{\"qid\":102,\"value\":\"Robots\"},{\"qid\":104,\"value\":202},{\"qid\":105,\"value\":[204]}]",
                Lead.findById(Lead.class, lead.getId()).getSurvey());
        assertNotNull(nav.getBadge(R.id.menuSurvey));
    }

    /** Stored answers show again; back saves the changed ones with autosave on and asks with it off. */
    @Test
    public void backSavesWithAutosaveAndAsksWithout() throws Exception {
        TestData.login(11);
        Lead lead = new Lead();
        lead.setEid(11);
        // A stored rating of 4 for question 103 must show on the rating bar.
        lead.setSurvey("[{\"qid\":103,\"value\":4}]");
        Intent intent = new Intent().putExtra("lead", lead);

        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        assertEquals(4f, ((RatingBar) survey.findViewById(103)).getRating(), 0f);
        ((EditText) survey.findViewById(102)).setText("Pumps");
        // Autosave is not turned off here, so back returns the lead with the new text answer. The
        // JSON lists it before the stored rating.
        survey.onBackPressed();
        Lead saved = shadowOf(survey).getResultIntent().getParcelableExtra("lead");
        assertEquals("[{\"qid\":102,\"value\":\"Pumps\"},{\"qid\":103,\"value\":4}]", saved.getSurvey());

        // With autosave off, back asks first, and the negative button finishes with
        // RESULT_CANCELED.
        TestData.settings().setAutosaveSurvey(false);
        survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        ((EditText) survey.findViewById(102)).setText("Valves");
        survey.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(survey.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(survey).getResultCode());
    }
}
