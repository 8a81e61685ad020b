/*
 * Shows the app's settings screen, where each switch is loaded from the shared settings object and
 * writes its new value back as soon as it is toggled. initViews binds all the switches. It also
 * fills read-only summaries of stored exhibitors, leads, questions and options, the current
 * exhibitor and the time zone, and wires a hidden debug toggle. It is rerun whenever debug mode
 * flips, so the screen reflects the new state. The menu can save and close, or open space
 * management, and leaving the screen tells the backup service that data changed.
 */
package de.ixralio.lead2.activity;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.model.Option;
import de.ixralio.lead2.model.Question;
import de.ixralio.lead2.util.Config;
import de.ixralio.lead2.util.DateTimeHelper;
import de.ixralio.lead2.util.Debug;

import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    /**
     * Counts taps on the general header. Because it is a field, taps add up across rebuilds of the
     * views, and it goes back to zero only after the tenth tap toggles debug mode.
     */
    int debugClickCounter;

    /**
     * Root container of the settings layout. It is invalidated before each rebuild so it is
     * redrawn with the refreshed state.
     */
    ViewGroup settingsView;
    /**
     * Each switch below is bound in initViews to one setting: its value is read when the screen
     * loads and written when it changes.
     */
    SwitchMaterial frontpage;
    SwitchMaterial showSnackbar;
    SwitchMaterial vibrate;
    SwitchMaterial beep;
    SwitchMaterial keepon;
    SwitchMaterial reverse;
    SwitchMaterial reverseIso14443;
    SwitchMaterial reverseIso15693;
    SwitchMaterial autoLogout;
    SwitchMaterial liveMode;
    SwitchMaterial scanviewFlash;
    SwitchMaterial scanviewFlashAlwaysOn;
    SwitchMaterial ocr;
    SwitchMaterial toast;
    SwitchMaterial autosaveComment;
    SwitchMaterial autosaveSurvey;
    SwitchMaterial removeEmojis;
    SwitchMaterial signature;
    SwitchMaterial disablePincodeInDebugMode;
    SwitchMaterial deleteRecordAfterSync;
    SwitchMaterial updateOnBottombarSync;
    SwitchMaterial showLeadPriority;

    /**
     * Read-only summaries filled from the database and the time helpers. Any summary that fails to
     * build is hidden rather than shown empty.
     */
    TextView timezoneInfo;
    TextView databaseInfo;
    TextView exhibitorInfo;
    TextView headerDebug;

    /**
     * Only looked up and shown when debugging is enabled, so otherwise it stays null.
     */
    SwitchMaterial debugOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Views are bound after the layout is set, because initViews looks up every widget by id.
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Asks the Android backup service to schedule a backup, since settings changed here are
        // persisted data. This runs on every pause, including the one after saveSettings finishes
        // the activity.
        BackupManager bm = new BackupManager(getApplicationContext());
        bm.dataChanged();

        settings.resetTime();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }
    
    // action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the up arrow enabled in initViews) acts as back, save copies the switch states and
        // closes, and manage space opens ManageSpaceActivity.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuSave:
                saveSettings();
                break;
            case R.id.menuManageSpace:
                Intent manageSpaceIntent = new Intent(getApplicationContext(), ManageSpaceActivity.class);
                startActivity(manageSpaceIntent);
                break;
        }
        // Returns true for every item, handled or not, so the superclass never gets to process a
        // selection.
        return true;
    }

    /**
     * Can run many times: once on create and again after each debug toggle. Each run re-reads
     * every setting into its switch and registers fresh listeners, replacing the previous ones.
     */
    private void initViews() {
        settingsView = findViewById(R.id.settings);
        headerDebug = findViewById(R.id.header_debug);
        vibrate = findViewById(R.id.vibrate);
        // The checked state is set before the listener is attached, so on the first run loading a
        // value does not write it back.
        vibrate.setChecked(settings.getVibrate());
        vibrate.setOnCheckedChangeListener((compoundButton, b) -> settings.setVibrate(b));
        beep = findViewById(R.id.beep);
        beep.setChecked(settings.getBeep());
        beep.setOnCheckedChangeListener((compoundButton, b) -> settings.setBeep(b));
        keepon = findViewById(R.id.keepon);
        keepon.setChecked(settings.getKeepOn());
        keepon.setOnCheckedChangeListener((compoundButton, b) -> settings.setKeepOn(b));
        reverse = findViewById(R.id.reverse);
        reverse.setChecked(settings.getReverse());
        reverse.setOnCheckedChangeListener((compoundButton, b) -> settings.setReverse(b));
        reverseIso14443 = findViewById(R.id.reverse_iso14443);
        reverseIso14443.setChecked(settings.getReverseIso14443());
        reverseIso14443.setOnCheckedChangeListener((compoundButton, b) -> settings.setReverseIso14443(b));
        reverseIso15693 = findViewById(R.id.reverse_iso15693);
        reverseIso15693.setChecked(settings.getReverseIso15693());
        reverseIso15693.setOnCheckedChangeListener((compoundButton, b) -> settings.setReverseIso15693(b));
        scanviewFlash = findViewById(R.id.scanview_flash);
        scanviewFlash.setChecked(settings.getScanviewFlash());
        // Turning flash off also disables and unchecks the always-on switch, whose own listener
        // then stores false. Turning flash on only re-enables that switch without checking it. The
        // field used here is assigned a few lines below, which works because the lambda runs only
        // on a later toggle.
        scanviewFlash.setOnCheckedChangeListener((compoundButton, b) -> {
            settings.setScanviewFlash(b);
            scanviewFlashAlwaysOn.setEnabled(b);

            if(!b)
                scanviewFlashAlwaysOn.setChecked(false);
        });
        scanviewFlashAlwaysOn = findViewById(R.id.scanview_flash_always_on);
        scanviewFlashAlwaysOn.setChecked(settings.getScanviewFlashAlwaysOn());
        // Starts disabled when flash itself is off, matching what the flash listener enforces
        // later.
        scanviewFlashAlwaysOn.setEnabled(settings.getScanviewFlash());
        scanviewFlashAlwaysOn.setOnCheckedChangeListener((compoundButton, b) -> settings.setScanviewFlashAlwaysOn(b));
        ocr = findViewById(R.id.ocr);
        ocr.setChecked(settings.getOcr());
        ocr.setOnCheckedChangeListener((compoundButton, b) -> settings.setOcr(b));
        toast = findViewById(R.id.toast);
        toast.setChecked(settings.getToast());
        toast.setOnCheckedChangeListener((compoundButton, b) -> settings.setToast(b));
        frontpage = findViewById(R.id.frontpage);
        // The label is a format string filled with the fixed value 120.
        frontpage.setText(String.format(getString(R.string.label_frontpage), 120));
        frontpage.setChecked(settings.getFrontpage());
        frontpage.setOnCheckedChangeListener((compoundButton, b) -> settings.setFrontpage(b));
        showSnackbar = findViewById(R.id.showSnackbar);
        showSnackbar.setChecked(settings.getShowSnackbar());
        showSnackbar.setOnCheckedChangeListener((compoundButton, b) -> settings.setShowSnackbar(b));
        autoLogout = findViewById(R.id.autoLogout);
        autoLogout.setChecked(settings.getAutoLogout());
        autoLogout.setOnCheckedChangeListener((compoundButton, b) -> settings.setAutoLogout(b));
        liveMode = findViewById(R.id.live_mode);
        liveMode.setChecked(settings.getLiveMode());
        liveMode.setOnCheckedChangeListener((compoundButton, b) -> settings.setLiveMode(b));
        deleteRecordAfterSync = findViewById(R.id.deleteRecordAfterSync);
        deleteRecordAfterSync.setChecked(settings.getDeleteRecordAfterSync());
        deleteRecordAfterSync.setOnCheckedChangeListener((compoundButton, b) -> settings.setDeleteRecordAfterSync(b));
        updateOnBottombarSync = findViewById(R.id.updateOnBottombarSync);
        updateOnBottombarSync.setChecked(settings.getUpdateOnBottombarSync());
        updateOnBottombarSync.setOnCheckedChangeListener((compoundButton, b) -> settings.setUpdateOnBottombarSync(b));
        disablePincodeInDebugMode = findViewById(R.id.disable_pincode_in_debugmode);
        disablePincodeInDebugMode.setChecked(settings.getDisablePincodeInDebugMode());
        disablePincodeInDebugMode.setOnCheckedChangeListener((compoundButton, b) -> settings.setDisablePincodeInDebugMode(b));
        autosaveComment = findViewById(R.id.autosaveComment);
        autosaveComment.setChecked(settings.getAutosaveComment());
        autosaveComment.setOnCheckedChangeListener((compoundButton, b) -> settings.setAutosaveComment(b));
        autosaveSurvey = findViewById(R.id.autosaveSurvey);
        autosaveSurvey.setChecked(settings.getAutosaveSurvey());
        autosaveSurvey.setOnCheckedChangeListener((compoundButton, b) -> settings.setAutosaveSurvey(b));
        removeEmojis = findViewById(R.id.removeEmojis);
        removeEmojis.setChecked(settings.getRemoveEmojis());
        removeEmojis.setOnCheckedChangeListener((compoundButton, b) -> settings.setRemoveEmojis(b));
        showLeadPriority = findViewById(R.id.showLoadPriority);
        showLeadPriority.setChecked(settings.getShowLeadPriority());
        showLeadPriority.setOnCheckedChangeListener((compoundButton, b) -> settings.setShowLeadPriority(b));
        signature = findViewById(R.id.signature);
        signature.setChecked(settings.getEnableSignature());
        signature.setOnCheckedChangeListener((compoundButton, b) -> settings.setEnableSignature(b));

        final TextView headerGeneral = findViewById(R.id.header_general);
        // Hidden debug toggle: the tenth tap flips the debug setting, rebuilds the screen and
        // shows a snackbar whose action flips it back. Example: taps 1 to 9 only log the count,
        // while tap 10 toggles and resets the counter, so the next toggle needs ten more taps.
        headerGeneral.setOnClickListener(view -> {
            debugClickCounter++;
            Log.i(Config.LOG_TAG, getString(R.string.debug) + " " + debugClickCounter);

            if (debugClickCounter == 10) {
                settings.setDebug(!settings.getDebug());

                settingsView.invalidate();
                initViews();
                // The message reports the new state and the action label names the opposite one,
                // so choosing the action undoes the toggle with the same rebuild.
                showSnackbar(getString(settings.getDebug() ? R.string.debug_on : R.string.debug_off), getString(settings.getDebug() ? R.string.debug_off : R.string.debug_on), view1 -> {
                    settings.setDebug(!settings.getDebug());
                    settingsView.invalidate();
                    initViews();
                });

                debugClickCounter = 0;
            }
        });

        databaseInfo = findViewById(R.id.database_info);
        // Any failure while querying the stores hides the database summary instead of stopping the
        // screen.
        try {
            // Like the other counts here, the lead and transferred counts cover every stored lead.
            int cnt_exhibitor = (int) Exhibitor.count(Exhibitor.class);
            int cnt_leads = (int) Lead.count(Lead.class);
            int cnt_questions = Question.getList().size();
            int cnt_options = Option.getList().size();
            int cnt_leads_transferred = 0;
            // Loads every lead into memory to count those flagged as transferred.
            for (Lead lead : Lead.listAll(Lead.class)) {
                if (lead.getTransfered())
                    cnt_leads_transferred++;
            }
            // The format string takes seven arguments in this order: exhibitor, lead, transferred,
            // question and option counts, then the event title and id. The result is parsed as
            // legacy HTML.
            databaseInfo.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.database_info), cnt_exhibitor, cnt_leads, cnt_leads_transferred, cnt_questions, cnt_options, settings.getEventTitle(), settings.getEventId()), Html.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {
            e.printStackTrace();
            databaseInfo.setVisibility(View.GONE);
        }

        exhibitorInfo = findViewById(R.id.exhibitor_info);
        // Hidden by default. It is shown only when an exhibitor id above zero resolves to a stored
        // exhibitor and its counts build without error; for example, an id of 0 keeps it hidden.
        exhibitorInfo.setVisibility(View.GONE);

        if (settings.getExhibitorId() > 0) {
            try {
                Exhibitor exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
                if (exhibitor != null) {
                    int cnt_questions = Question.getList(exhibitor).size();
                    int cnt_options = Option.getList(exhibitor).size();
                    // Unlike the database summary, these counts are limited to the current
                    // exhibitor.
                    List<Lead> leads = Lead.getList(getApplicationContext(), exhibitor);
                    int cnt_leads = leads.size();
                    int cnt_leads_transferred = 0;
                    for (Lead lead : leads) {
                        if (lead.getTransfered()) {
                            cnt_leads_transferred++;
                        }
                    }
                    // Arguments in order are the exhibitor's name and eid, then its question,
                    // option, lead and transferred-lead counts.
                    exhibitorInfo.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.exhibitor_info), exhibitor.getName(), exhibitor.getEid(), cnt_questions, cnt_options, cnt_leads, cnt_leads_transferred), Html.FROM_HTML_MODE_LEGACY));
                    exhibitorInfo.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exhibitorInfo.setVisibility(View.GONE);
            }
        }

        timezoneInfo = findViewById(R.id.timezone_info);
        try {
            // Shows the time zone, the current UTC date and time, and the offset in minutes. If
            // any of these fails, the line is hidden.
            timezoneInfo.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.timezone_info), DateTimeHelper.getTimeZone(), DateTimeHelper.getDateTimeUTC(), DateTimeHelper.getOffsetMinutesAsString()), Html.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {
            timezoneInfo.setVisibility(View.GONE);
            e.printStackTrace();
        }

        setTitle(R.string.settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
        }


        // The debug section appears only when debugging is enabled. Its header and switch are made
        // visible here.
        if (Debug.isDebugEnabled(getApplicationContext())) {
            headerDebug.setVisibility(View.VISIBLE);
            debugOff = findViewById(R.id.debug_off);
            debugOff.setVisibility(View.VISIBLE);
            // If the switch was set up on an earlier run, its old listener is still attached at
            // this point. So if debug changed elsewhere, this setChecked fires that listener once,
            // which stores the same value and rebuilds again. In that nested run the state already
            // matches, so nothing fires.
            debugOff.setChecked(settings.getDebug());
            debugOff.setOnCheckedChangeListener((compoundButton, b) -> {
                settings.setDebug(b);

                settingsView.invalidate();
                initViews();
            });
        }


        setTitle(R.string.settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
        }
    }
    
    /**
     * Copies each bound switch's current state into settings, then closes the screen, which in
     * turn triggers onPause and the backup request.
     */
    private void saveSettings() {
        settings.setVibrate(vibrate.isChecked());
        settings.setBeep(beep.isChecked());
        settings.setKeepOn(keepon.isChecked());
        settings.setReverse(reverse.isChecked());
        settings.setReverseIso14443(reverseIso14443.isChecked());
        settings.setReverseIso15693(reverseIso15693.isChecked());
        settings.setScanviewFlash(scanviewFlash.isChecked());
        settings.setOcr(ocr.isChecked());
        settings.setToast(toast.isChecked());
        settings.setFrontpage(frontpage.isChecked());
        settings.setShowSnackbar(showSnackbar.isChecked());
        settings.setAutoLogout(autoLogout.isChecked());
        settings.setLiveMode(liveMode.isChecked());
        settings.setAutosaveComment(autosaveComment.isChecked());
        settings.setAutosaveSurvey(autosaveSurvey.isChecked());
        settings.setRemoveEmojis(removeEmojis.isChecked());
        settings.setDisablePincodeInDebugMode(disablePincodeInDebugMode.isChecked());
        settings.setDeleteRecordAfterSync(deleteRecordAfterSync.isChecked());
        settings.setUpdateOnBottombarSync(updateOnBottombarSync.isChecked());
        settings.setShowLeadPriority(showLeadPriority.isChecked());
        settings.setEnableSignature(signature.isChecked());

        finish();
    }

}
