/*
 * Builds a survey form from the current exhibitor's questions, fills it with the answers already
 * stored on the lead, and on leaving turns the form back into a JSON answer string. onCreate
 * creates the views through SurveyHelper and only then calls showAnswers, which finds them by id,
 * so the order matters. getAnswers reads the same views by question id, or by option id for
 * checkboxes. The menu save, the back press and the save dialog all end in save, which puts the
 * updated lead into the result and finishes.
 */
package de.ixralio.lead2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.model.Option;
import de.ixralio.lead2.model.Question;
import de.ixralio.lead2.util.SurveyHelper;
import de.ixralio.lead2.util.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the logged-in exhibitor's questions for the lead passed in "lead" and hands the lead back
 * with its answers in survey, a JSON array of {"qid", "value"} objects ("[]" = none).
 */
public class SurveyActivity extends BaseActivity {

    private Lead lead;
    private LinearLayout layoutMain;
    /**
     * Starts empty, so a missing exhibitor leaves a blank form and getAnswers yields "[]".
     */
    private List<Question> questions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        layoutMain = findViewById(R.id.survey);

        Intent intent = getIntent();
        // Lead is a Parcelable, and this class loader lets the extra be unparcelled.
        intent.setExtrasClassLoader(Lead.class.getClassLoader());
        // This is null when the extra is absent, and save, onBackPressed and showAnswers then skip
        // their lead work.
        lead = intent.getParcelableExtra(Lead.EXTRA_LEAD);

        Exhibitor exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
        if (exhibitor != null) {
            questions = Question.getList(exhibitor);
        }

        // Each SurveyHelper builder only adds views for its own type; dividers go between
        // questions.
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            // False only for the last question; labels take no divider flag.
            boolean showDivider = i < questions.size() - 1;
            // A type other than 1, 2, 3, 4 or 11 gets no view, and getAnswers and showAnswers skip
            // it as well.
            switch (question.getType()) {
                case 11:
                    SurveyHelper.getLabel(this, layoutMain, question);
                    break;
                case 4:
                    SurveyHelper.getRating(this, layoutMain, question, showDivider);
                    break;
                case 1:
                    SurveyHelper.getTextView(this, layoutMain, question, showDivider);
                    break;
                case 2:
                    SurveyHelper.getRadio(this, layoutMain, question, showDivider);
                    break;
                case 3:
                    SurveyHelper.getCheckbox(this, layoutMain, question, showDivider);
                    break;
            }
        }

        // Must come after the views are built, since it looks them up by id.
        showAnswers();

        setTitle(R.string.survey);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.survey_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menuSave) {
            // Saving from the menu stores the answers even when they are unchanged.
            save(getAnswers().toString());
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every item counts as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        // A lead without a survey compares as "[]", which is also what an untouched form produces,
        // so opening and leaving changes nothing.
        String stored = lead != null && lead.getSurvey() != null ? lead.getSurvey() : "[]";
        String answers = getAnswers().toString();
        // Unchanged answers leave without a result; changed ones are saved at once with
        // autosave on, otherwise the user is asked.
        if (lead == null || answers.equals(stored)) {
            super.onBackPressed();
        } else if (settings.getAutosaveSurvey()) {
            save(answers);
        } else {
            // Without autosave the dialog decides, and the activity stays open until a button is
            // chosen.
            askSaveSurvey(answers);
        }
    }

    private void save(String answers) {
        // Without a lead nothing is returned, but the screen still closes.
        if (lead != null) {
            lead.setSurvey(answers);
            // The caller receives the whole lead with its new survey string under the same extra
            // key.
            setResult(RESULT_OK, new Intent().putExtra(Lead.EXTRA_LEAD, lead));
        }
        finish();
    }

    private void askSaveSurvey(String answers) {
        DialogInterface.OnClickListener dcl = (d, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                save(answers);
            } else {
                // Declining closes the screen without setting a result, so the edits are dropped.
                d.dismiss();
                finish();
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(R.string.save_survey)
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dcl)
                .setNegativeButton(getText(android.R.string.no), dcl)
                .show();
    }

    /**
     * One entry per answered question: the text, the rating, the chosen option's oid or the list
     * of checked oids.
     */
    private JsonArray getAnswers() {
        JsonArray answers = new JsonArray();
        for (Question question : questions) {
            JsonObject answer = new JsonObject();
            answer.addProperty("qid", question.getQid());
            switch (question.getType()) {
                case 1:
                    EditText input = layoutMain.findViewById(question.getQid());
                    String text = input.getText().toString();
                    // Emojis are stripped before trimming, so text that is only whitespace after
                    // removal counts as unanswered.
                    if (settings.getRemoveEmojis()) {
                        text = Text.remove_Emojis_For_Devices_API_24_Onwards(text);
                    }
                    text = text.trim();
                    if (!text.isEmpty()) {
                        answer.addProperty("value", text);
                    }
                    break;
                case 4:
                    RatingBar rating = layoutMain.findViewById(question.getQid());
                    if (rating.getRating() > 0) {
                        // The cast truncates, so a rating of 3.5 is stored as 3.
                        answer.addProperty("value", (int) rating.getRating());
                    }
                    break;
                case 2:
                    RadioGroup radioGroup = layoutMain.findViewById(question.getQid());
                    // -1 is RadioGroup's value for no selection.
                    if (radioGroup.getCheckedRadioButtonId() != -1) {
                        answer.addProperty("value", radioGroup.getCheckedRadioButtonId());
                    }
                    break;
                case 3:
                    JsonArray checked = new JsonArray();
                    // Checked oids are listed in Option.getList order, and an empty list is left
                    // out rather than stored as [].
                    for (Option option : Option.getList(question)) {
                        CheckBox checkBox = layoutMain.findViewById(option.getOid());
                        if (checkBox.isChecked()) {
                            checked.add(option.getOid());
                        }
                    }
                    if (checked.size() > 0) {
                        answer.add("value", checked);
                    }
                    break;
            }
            // Unanswered questions are left out rather than stored empty.
            if (answer.has("value")) {
                answers.add(answer);
            }
        }
        return answers;
    }

    private void showAnswers() {
        // With nothing stored, the form keeps its blank state.
        if (lead == null || lead.getSurvey() == null) {
            return;
        }
        // Parses the stored string as an array of {qid, value} objects. Answers whose qid matches
        // no current question are skipped, and the next save drops them.
        for (JsonElement element : JsonParser.parseString(lead.getSurvey()).getAsJsonArray()) {
            JsonObject answer = element.getAsJsonObject();
            int qid = answer.get("qid").getAsInt();
            JsonElement value = answer.get("value");
            for (Question question : questions) {
                if (question.getQid() != qid) {
                    continue;
                }
                switch (question.getType()) {
                    case 1:
                        ((EditText) layoutMain.findViewById(qid)).setText(value.getAsString());
                        break;
                    case 4:
                        ((RatingBar) layoutMain.findViewById(qid)).setRating(value.getAsFloat());
                        break;
                    case 2:
                        ((RadioGroup) layoutMain.findViewById(qid)).check(value.getAsInt());
                        break;
                    case 3:
                        // Each stored oid checks the checkbox whose view id is that oid; boxes
                        // that are not listed keep their default.
                        for (JsonElement oid : value.getAsJsonArray()) {
                            ((CheckBox) layoutMain.findViewById(oid.getAsInt())).setChecked(true);
                        }
                        break;
                }
            }
        }
    }
}
