/*
 * Builds survey form widgets at runtime from Question objects and appends them to a LinearLayout
 * supplied by the caller. Each builder first checks the question's type code; on a mismatch it
 * logs and returns without adding anything, so a caller can dispatch by type or offer every
 * question to each builder. The input widgets take the question's qid as their view id, while
 * choice widgets take each option's oid, so answers can later be found with findViewById. When
 * asked, a coloured divider is appended after each question.
 */
package de.ixralio.lead2.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import de.ixralio.lead2.R;
import de.ixralio.lead2.model.Option;
import de.ixralio.lead2.model.Question;

import java.util.List;

public class SurveyHelper {
    public static void getLabel(Context context, LinearLayout layoutMain, Question question) {

        if (question.getType() != 11) {
            Log.e(Config.LOG_TAG, "Type " + question.getType() + " not type label");
            return;
        }

        TextView label = new TextView(context);
        // The label also receives the qid as its view id, like the input widgets do.
        label.setId(question.getQid());
        label.setText(question.getLabel());
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        label.setPadding(0, 0, 0, 20);

        layoutMain.addView(label);
    }

    public static void getRating(Context context, LinearLayout layoutMain, Question question, boolean showDivider) {

        if (question.getType() != 4) {
            Log.e(Config.LOG_TAG, "Type " + question.getType() + " not type rating");
            return;
        }
        // One wrap-content params object is shared by the rating bar and its container.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView label = new TextView(context);
        label.setText(question.getLabel());

        RatingBar rate = new RatingBar(context);
        rate.setId(question.getQid());
        // Max and star count both come from the question, and a step of 1 allows whole stars only.
        // For example, a max of 5 gives five stars with ratings from 0 to 5, and an untouched bar
        // reads 0.
        rate.setMax(question.getMax());
        rate.setNumStars(question.getMax());
        rate.setStepSize(1.0f);
        rate.setRating(0f);
        rate.setPadding(0, 0, 0, 20);
        rate.setLayoutParams(layoutParams);

        // The label and bar go into a vertical container so that they are added to layoutMain as a
        // single child.
        LinearLayout layoutRate = new LinearLayout(context);
        layoutRate.setLayoutParams(layoutParams);
        layoutRate.setOrientation(LinearLayout.VERTICAL);
        layoutRate.setGravity(Gravity.START);
        layoutRate.addView(label);
        layoutRate.addView(rate);

        layoutMain.addView(layoutRate);

        if (showDivider) {
            getDivider(context, layoutMain);
        }

    }

    public static void getTextView(Context context, LinearLayout layoutMain, Question question, boolean showDivider) {

        if (question.getType() != 1) {
            Log.e(Config.LOG_TAG, "Type " + question.getType() + " not type input");
            return;
        }

        TextView label = new TextView(context);
        label.setText(question.getLabel());

        EditText input = new EditText(context);
        input.setId(question.getQid());
        input.setPadding(0, 0, 0, 20);
        input.setBackgroundColor(Color.LTGRAY);

        // Format 1 selects plain text, 8 whole numbers and 9 decimals. Any other format leaves the
        // EditText's default input type.
        switch (question.getFormat()) {
            case 1:
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 8:
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 9:
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
        }
        layoutMain.addView(label);
        layoutMain.addView(input);

        if (showDivider) {
            getDivider(context, layoutMain);
        }
    }

    public static void getRadio(Context context, LinearLayout layoutMain, Question question, boolean showDivider) {

        if (question.getType() != 2) {
            Log.e(Config.LOG_TAG, "Type " + question.getType() + " not type radio");
            return;
        }

        Log.e(Config.LOG_TAG, "L: " + question.getLabel());
        List<Option> options = Option.getList(question);
        Log.e(Config.LOG_TAG, "Options: " + options.size());

        // Sized to the option count, with i advancing alongside the for-each loop to fill it.
        RadioButton[] rb = new RadioButton[options.size()];
        RadioGroup radiogroup = new RadioGroup(context);
        radiogroup.setId(question.getQid());
        radiogroup.setOrientation(RadioGroup.VERTICAL);

        int i = 0;
        for (Option option : options) {
            rb[i] = new RadioButton(context);
            rb[i].setText(option.getName());
            // Because each button's id is its option's oid, the group's checked id is the chosen
            // option's oid, or -1 while nothing is selected.
            rb[i].setId(option.getOid());
            radiogroup.addView(rb[i]);
            i++;
        }

        TextView label = new TextView(context);
        label.setText(question.getLabel());
        label.setPadding(0, 20, 0, 20);

        layoutMain.addView(label);
        layoutMain.addView(radiogroup);

        if (showDivider) {
            getDivider(context, layoutMain);
        }
    }

    public static void getCheckbox(Context context, LinearLayout layoutMain, Question question, boolean showDivider) {

        if (question.getType() != 3) {
            Log.i(Config.LOG_TAG, "Type " + question.getType() + " not type checkbox");
            return;
        }

        Log.i(Config.LOG_TAG, "L: " + question.getLabel());
        List<Option> options = Option.getList(question);
        Log.i(Config.LOG_TAG, "Options: " + options.size());

        // These checkboxes are not grouped. Each one is added straight to layoutMain under its
        // option's oid, and no view gets the qid, so reading the answers means looking up every
        // option id.
        CheckBox[] cb = new CheckBox[options.size()];

        TextView label = new TextView(context);
        label.setText(question.getLabel());
        label.setPadding(0, 20, 0, 20);

        layoutMain.addView(label);

        int i = 0;
        for (Option option : options) {
            cb[i] = new CheckBox(context);
            cb[i].setText(option.getName());
            cb[i].setId(option.getOid());
            layoutMain.addView(cb[i]);
            i++;
        }

        if (showDivider) {
            getDivider(context, layoutMain);
        }
    }


    public static void getDivider(Context context, LinearLayout layoutMain) {
        View divider = new View(context);
        // Gives a bar 4 px high with 30 px margins above and below; context.getColor requires API
        // level 23.
        divider.setLayoutParams(getLayoutParams());
        divider.setBackgroundColor(context.getColor(R.color.colorAccent));
        divider.setPadding(0, 20, 0, 20);

        layoutMain.addView(divider);
    }

    /**
     * Creates a fresh params object on every call, because each view needs its own instance.
     */
    public static LinearLayout.LayoutParams getLayoutParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                4);
        layoutParams.setMargins(0, 30, 0, 30);
        return layoutParams;
    }
}
