/*
 * Lets the user type a code on an on-screen keypad of ten digit buttons, a dash button and a
 * delete button, then returns the code to the calling activity. Each key press goes through
 * button() or delete(), which rewrite the text field and then call buttonClick(), so the vibration
 * and checkSubmit()'s enabling rules run after every edit. The bottom navigation either submits
 * the current text with RESULT_OK and the CODE extra, or cancels with RESULT_CANCELED. Both paths
 * finish the activity.
 */
package de.ixralio.lead2.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;

public class CodeActivity extends BaseActivity {
    /**
     * Key of the string extra that carries the entered code in the result intent.
     */
    public static final String CODE = "CODE";

    private EditText code;
    private MenuItem  menuOk;

    private Button button00;
    private Button button01;
    private Button button02;
    private Button button03;
    private Button button04;
    private Button button05;
    private Button button06;
    private Button button07;
    private Button button08;
    private Button button09;
    private Button buttonDash;
    private Button buttonDel;

    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        code = findViewById(R.id.code);

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // The OK item is selected before the listener below is registered, so this initial
        // selection does not itself submit the empty code.
        navigation.setSelectedItemId(R.id.menuOk);
        menuOk = navigation.getMenu().findItem(R.id.menuOk);

        // Any item other than the OK item cancels. Both branches consume the event by returning
        // true.
        navigation.setOnItemSelectedListener(item -> {
            if(item.getItemId() == R.id.menuOk) {
                submit(code.getText().toString());
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        });

        button00 = findViewById(R.id.button00);
        button01 = findViewById(R.id.button01);
        button02 = findViewById(R.id.button02);
        button03 = findViewById(R.id.button03);
        button04 = findViewById(R.id.button04);
        button05 = findViewById(R.id.button05);
        button06 = findViewById(R.id.button06);
        button07 = findViewById(R.id.button07);
        button08 = findViewById(R.id.button08);
        button09 = findViewById(R.id.button09);
        buttonDash = findViewById(R.id.buttonDash);
        buttonDel = findViewById(R.id.buttonDel);

        // Each key appends the text of its string resource rather than a hard-coded character.
        button00.setOnClickListener(v -> button(getString(R.string.button00)));
        button01.setOnClickListener(v -> button(getString(R.string.button01)));
        button02.setOnClickListener(v -> button(getString(R.string.button02)));
        button03.setOnClickListener(v -> button(getString(R.string.button03)));
        button04.setOnClickListener(v -> button(getString(R.string.button04)));
        button05.setOnClickListener(v -> button(getString(R.string.button05)));
        button06.setOnClickListener(v -> button(getString(R.string.button06)));
        button07.setOnClickListener(v -> button(getString(R.string.button07)));
        button08.setOnClickListener(v -> button(getString(R.string.button08)));
        button09.setOnClickListener(v -> button(getString(R.string.button09)));
        buttonDash.setOnClickListener(v -> button(getString(R.string.buttonDash)));
        buttonDel.setOnClickListener(v -> delete());

        setTitle(R.string.entercode);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow behaves like the back button, and every item is reported as handled.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Appends one key's text to the field, then refreshes the feedback and button states.
     */
    private void button(String c) {
        String code = this.code.getText().toString() + c;
        this.code.setText(code);
        buttonClick();
    }

    /**
     * Removes the last character, so "12-3" becomes "12-". On an empty field it returns before
     * buttonClick(), so no vibration occurs.
     */
    private void delete() {
        String code = this.code.getText().toString();
        if(code.isEmpty()) {
            return;
        }
        code = code.substring(0, code.length() - 1);
        this.code.setText(code);
        buttonClick();
    }

    /**
     * Recomputes which controls are enabled from the current length. OK is enabled only at exactly
     * 10 characters, delete only when the field is non-empty, and the digits only below 10. For
     * example, "123456789" (9 characters) still allows one more digit; after that digit, OK is
     * enabled and every digit key is disabled.
     */
    private void checkSubmit() {
        menuOk.setEnabled(code.getText() != null && code.getText().length() == 10);
        buttonDel.setClickable(code.getText() != null && code.getText().length() > 0);
        buttonDel.setFocusable(code.getText() != null && code.getText().length() > 0);
        buttonDel.setEnabled(code.getText() != null && code.getText().length() > 0);
        // The dash cannot be the first character, can appear at most once and, like the digits,
        // not past 10 characters.
        buttonDash.setEnabled(code.getText() != null && code.getText().length() > 0 && code.getText().length() < 10 && !code.getText().toString().contains("-"));
        // Digits remain allowed up to and including the tenth character.
        button00.setEnabled(code.getText().length() < 10);
        button01.setEnabled(code.getText().length() < 10);
        button02.setEnabled(code.getText().length() < 10);
        button03.setEnabled(code.getText().length() < 10);
        button04.setEnabled(code.getText().length() < 10);
        button05.setEnabled(code.getText().length() < 10);
        button06.setEnabled(code.getText().length() < 10);
        button07.setEnabled(code.getText().length() < 10);
        button08.setEnabled(code.getText().length() < 10);
        button09.setEnabled(code.getText().length() < 10);
    }

    /**
     * Hands the code back in the CODE extra with RESULT_OK and closes, so the caller receives the
     * text exactly as it stands.
     */
    private void submit(String code) {
        Intent i = new Intent();
        i.putExtra(CODE, code);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Gives a 100 ms one-shot buzz at default amplitude. On devices below API level 26 (Oreo) it
     * does nothing.
     */
    private void vibrateShort() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Runs after every successful edit, so feedback and enabled states always follow the field's
     * new content.
     */
    private void buttonClick() {
        vibrateShort();
        checkSubmit();
    }
}
