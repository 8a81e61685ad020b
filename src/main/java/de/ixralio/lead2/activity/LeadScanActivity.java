/*
 * Runs the lead capture screen: a logged-in exhibitor photographs or picks a business-card image,
 * fills in job role, follow-up priority, lead priority, country, email and comment, optionally
 * signs, and stores the result as a Lead record. Capture starts in takePicture or pickImage, which
 * create a fresh Lead before the picker opens so that its uuid can name the photo and signature
 * files. The picker callback hands each image to saveImage, which copies it into the app's photo
 * folders and may start OCR through AsyncProcessTask, whose XML result showLead merges into the
 * lead. The bottom bar then moves through next and saveSignature to saveLead, which writes the
 * record, may start a SyncAsyncTask upload, and calls clear to return the screen to its start
 * state. The fields lead, outputPath, signatureFileName, fromIntent and exhibitor hold the state
 * these steps share, while onResume redirects to the sync or login screen when the app is
 * unconfigured or logged out.
 */
package de.ixralio.lead2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hbb20.CountryCodePicker;
import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.koushikdutta.ion.Ion;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.application.LeadApp;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.model.SyncResponse;
import de.ixralio.lead2.util.Config;
import de.ixralio.lead2.util.DatabaseHelper;
import de.ixralio.lead2.util.FileHelper;
import de.ixralio.lead2.util.Online;
import de.ixralio.lead2.util.XmlParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import ocrsdk.BusCardSettings;
import ocrsdk.Client;
import ocrsdk.Task;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.w3c.dom.Element;

import se.warting.signatureview.views.SignaturePad;
import se.warting.signaturecore.utils.SignedListener;

/**
 * Activity hosting the capture form; settings, showSnackbar, hideKeyboard, passwordDialog,
 * checkPermissions and getNewHttpClient are inherited rather than defined here.
 */
public class LeadScanActivity extends BaseActivity {

    /**
     * Camera output path returned by pickImage in takePicture; it is kept through
     * onSaveInstanceState so that onActivityResult can rebuild a CameraImagePicker on the same
     * path after the activity was recreated.
     */
    private String outputPath;
    /**
     * Created in takePicture, or in onActivityResult when recreation left it null; both places
     * register imagePickerCallback on it.
     */
    private CameraImagePicker cameraImagePicker;
    /**
     * Created in pickImage, or in onActivityResult when recreation left it null, with the same
     * callback as the camera picker.
     */
    private ImagePicker imagePicker;
    /**
     * Shared by both pickers; it routes every chosen image to saveImage and only logs errors.
     */
    private ImagePickerCallback imagePickerCallback;
    private LinearLayout loggedIn;
    private TextView tvName;
    private TextView tvCompany;
    private TextView introText;
    private TextView tvExhibitor;
    private ImageView preview;
    private ImageView logo;
    private EditText comment;
    private MaterialButtonToggleGroup leadPriority;
    private MaterialButton priority1;
    private MaterialButton priority2;
    private MaterialButton priority3;
    private Button changeExhibitor;
    private TextInputLayout emailLabel;
    private EditText email;

    private MenuItem menuAdd;
    private MenuItem menuSaveLead;
    private LinearLayout signatureBox;
    private SignaturePad signaturePad;
    private LinearLayout signatureButtons;
    private Button buttonOk;

    private Button selectJobRole;
    private DroppyMenuPopup droppyMenuJobRole;

    private Button selectFollowUpPriority;
    private DroppyMenuPopup droppyMenuFollowUpPriority;

    /**
     * Name of the stored signature PNG, built as the lead uuid plus ".png"; null means no
     * signature file was written, which saveLead turns into signed = false.
     */
    private String signatureFileName;
    private CountryCodePicker country;
    /**
     * Lead being captured. takePicture and pickImage replace it with a new Lead before the picker
     * opens, saveImage and showLead fill it, and clear sets it back to null.
     */
    private Lead lead;
    /**
     * Exhibitor loaded by setExhibitor from the stored exhibitor id; while it is null
     * updateOverview does nothing, and saveLead reads its eid.
     */
    private Exhibitor exhibitor;

    /**
     * True when the lead came from the launching intent; saveLead then writes a new Lead instead
     * of changing the passed one, and clear resets the flag to false.
     */
    private boolean fromIntent;
    private MenuItem menuImport;
    private MenuItem menuCancel;
    private MenuItem menuSync;
    private MenuItem menuNext;

    /**
     * Created with the activity on the main thread, so resetTimer runs there; saveImage posts the
     * timer and clear removes it.
     */
    private final Handler handler = new Handler();
    /**
     * Returns an open form to the start state once the delay set in saveImage has passed, but only
     * while the frontpage setting is on.
     */
    private Runnable resetTimer;

    /**
     * Wires views, popups and listeners once, and takes an existing lead from the launching intent
     * if one is given; redirects, permission checks and loading the exhibitor happen later in
     * onResume.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_scan);

        loggedIn = findViewById(R.id.logged_in);
        tvName = findViewById(R.id.name);
        tvCompany = findViewById(R.id.company);
        tvExhibitor = findViewById(R.id.exhibitor_name);
        introText = findViewById(R.id.intro_text);
        logo = findViewById(R.id.logo);
        preview = findViewById(R.id.preview);
        comment = findViewById(R.id.comment);
        leadPriority = findViewById(R.id.lead_priority);
        priority1 = findViewById(R.id.priority1);
        priority2 = findViewById(R.id.priority2);
        priority3 = findViewById(R.id.priority3);
        changeExhibitor = findViewById(R.id.change_exhibitor);
        emailLabel = findViewById(R.id.label_email);
        email = findViewById(R.id.email);
        signaturePad = findViewById(R.id.signature_pad);
        // The OK button follows the pad: any stroke, whether started, ongoing or finished, enables
        // it and clearing the pad disables it, so an empty pad can't be saved.
        signaturePad.setOnSignedListener(new SignedListener() {
            @Override
            public void onStartSigning() {
                buttonOk.setEnabled(true);
            }

            @Override
            public void onSigned() {
                buttonOk.setEnabled(true);
            }

            @Override
            public void onClear() {
                buttonOk.setEnabled(false);
            }

            @Override
            public void onSigning() {
                buttonOk.setEnabled(true);
            }
        });
        signatureButtons = findViewById(R.id.signature_buttons);
        signatureBox = findViewById(R.id.signature_box);
        buttonOk = findViewById(R.id.save_signature);
        // OK writes the signature file and then saves the lead through saveSignature.
        buttonOk.setOnClickListener(v -> saveSignature());
        Button buttonClear = findViewById(R.id.clear_signature);
        // Clearing disables both OK and the save item; menuSaveLead is only assigned further down
        // in onCreate, which works because this lambda runs on a later click.
        buttonClear.setOnClickListener(v -> {
            signaturePad.clear();
            buttonOk.setEnabled(false);
            menuSaveLead.setEnabled(false);
        });

        selectJobRole = findViewById(R.id.select_job_role);
        selectFollowUpPriority = findViewById(R.id.select_follow_up_priority);
        country = findViewById(R.id.select_country);

        // buildMenu anchors its popups on selectJobRole and selectFollowUpPriority, so both views
        // must be found before it runs.
        buildMenu();

        selectJobRole.setOnClickListener(view -> {
            hideKeyboard();
            droppyMenuJobRole.show();
        });

        selectFollowUpPriority.setOnClickListener(view -> {
            hideKeyboard();
            droppyMenuFollowUpPriority.show();
        });


        Button logout = findViewById(R.id.button_logout);
        logout.setOnClickListener(view -> {
            logout();
        });

        BottomNavigationView nav = findViewById(R.id.bottom_navigation);
        menuAdd = nav.getMenu().findItem(R.id.menuAdd);
        menuSaveLead = nav.getMenu().findItem(R.id.menuSave);
        menuNext = nav.getMenu().findItem(R.id.menuNext);
        menuCancel = nav.getMenu().findItem(R.id.menuCancel);
        menuSync = nav.getMenu().findItem(R.id.menuSync);

        imagePickerCallback = new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                for (ChosenImage img : list) {
                    saveImage(img);
                }
            }

            @Override
            public void onError(String s) {
                Log.e(Config.LOG_TAG, "Error:" + s);
            }
        };

        // Bottom bar actions. Add clears the form and opens the camera; Cancel deletes the lead's
        // stored record and files before clearing; Sync uploads with a progress dialog. Every
        // branch returns true, so the tapped item is shown as selected.
        nav.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.menuAdd:
                    clear();
                    takePicture();
                    break;
                case R.id.menuNext:
                    // With signatures disabled, saveSignature's first branch saves at once;
                    // otherwise next swaps the form for the signature pad.
                    if (!settings.getEnableSignature())
                        saveSignature();
                    else
                        next();
                    break;
                case R.id.menuCancel:
                    cleanup();
                    clear();
                    break;
                case R.id.menuSave:
                    save();
                    break;
                case R.id.menuSync:
                    // Shows a "sync" dialog and replaces the exhibitor list from the reply only
                    // when the bottom-bar update setting is on.
                    SyncAsyncTask task = new SyncAsyncTask(this, true, settings.getUpdateOnBottombarSync(), false);
                    task.execute();
                    break;
            }
            return true;
        });

        // A Parcelable lead in the extras takes precedence; the id extra is only looked up when no
        // parcel lead was given, and an id of 0 or less, 0 also being the default, is ignored.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(Lead.EXTRA_LEAD)) {
            fromIntent = true;
            // The extras need a class loader that knows Lead before getParcelableExtra can rebuild
            // it.
            intent.setExtrasClassLoader(Lead.class.getClassLoader());
            lead = intent.getParcelableExtra(Lead.EXTRA_LEAD);
        }
        if (intent != null && intent.hasExtra(Lead.EXTRA_LEAD_ID) && lead == null) {
            long leadId = intent.getLongExtra(Lead.EXTRA_LEAD_ID, 0);
            if (leadId > 0) {
                lead = Lead.getLeadById(leadId);
                fromIntent = true;
            }
        }

        resetTimer = () -> {
            if (settings.getFrontpage()) {
                clear();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        LeadApp app = (LeadApp) getApplication();

        // Checks run in order and the first match leaves for another screen: no configuration goes
        // to SyncActivity, exhibitor id 0 goes to LoginActivity, and a timed-out auto logout or a
        // cleared app login flag also goes to LoginActivity after the flag is cleared. Otherwise
        // an active auto logout restarts its timer.
        if (settings.isNotConfigured()) {
            startActivity(new Intent(this, SyncActivity.class));
            finish();
        } else if (settings.getExhibitorId() == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if ((settings.getAutoLogout() && settings.isTimedout()) || !app.loggedIn) {
            app.loggedIn = false;
            // exhibitor still holds the value from an earlier resume here, or null on the first
            // one, because setExhibitor runs further down.
            startActivity(new Intent(this, LoginActivity.class).putExtra(Exhibitor.EXTRA_EXHIBITOR, exhibitor));
            finish();
        } else if (settings.getAutoLogout() && !settings.isTimedout()) {
            settings.resetTime();
        }

        // finish() does not end this method, so the permission check, menu updates and exhibitor
        // loading below also run after a redirect.
        checkPermissions();

        settings.resetTime();

        // menuImport is only set once onCreateOptionsMenu has run, so it can still be null on the
        // first resume.
        if (menuImport != null) {
            menuImport.setEnabled(DatabaseHelper.databaseBackupExists());
        }

        // With signatures on, the item leads to the pad; with them off it saves directly, matching
        // the branch in the bottom-bar listener.
        if (menuNext != null) {
            if (settings.getEnableSignature()) {
                menuNext.setTitle(R.string.next);
                menuNext.setIcon(R.drawable.ic_menu_next);
            } else {
                menuNext.setTitle(R.string.save);
                menuNext.setIcon(R.drawable.ic_save_lead);
            }
        }

        // The exhibitor is loaded before updateOverview, which needs it to count leads.
        setExhibitor();
        updateOverview();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Import is enabled only while a database backup exists; onResume and exportBackup refresh
        // this state later.
        menuImport = menu.findItem(R.id.menuImportDB);
        menuImport.setEnabled(DatabaseHelper.databaseBackupExists());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Debug mode reveals the space-management and debug-export items; nothing here hides them
        // again.
        if (settings.isDebug()) {
            menu.findItem(R.id.menuManageSpace).setVisible(true);
            menu.findItem(R.id.menuDebugExport).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item is reported as handled by returning true, including ids not listed below.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuHelp:
                tips();
                break;
            case R.id.menuImportDB:
                // Before Android 11 the backup is imported from its fixed location; from Android
                // 11 on, the user picks the file in the document picker, which opens in the
                // Download folder and returns its result under request code 2.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    importBackup();
                } else {
                    openFile(Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"));
                }
                break;
            case R.id.menuExportDB:
                exportBackup(this);
                break;
            case R.id.menuSendDB:
                // Sending needs a backup file, so one is exported first when none exists; share
                // returns quietly if that export still left no file.
                if (!DatabaseHelper.databaseBackupExists()) {
                    DatabaseHelper.exportDB(this);
                }
                share();
                break;
            case R.id.menuLeadList:
                ((LeadApp) getApplication()).menuLeadList();
                break;
            case R.id.menuExit:
                exit();
                break;
            case R.id.menuPickImage:
                pickImage();
                break;
            case R.id.menuManageSpace:
                startActivity(new Intent(getApplicationContext(), ManageSpaceActivity.class));
                break;
            case R.id.menuSync:
                ((LeadApp) getApplication()).menuSync();
                break;
            case R.id.menuInfo:
                about();
                break;
            case R.id.menuSettings:
                // Settings open only after the password dialog accepts.
                passwordDialog(this, getString(R.string.settings), () ->
                        startActivity(new Intent(getApplicationContext(), SettingsActivity.class)));
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the document picker started by openFile; the chosen file is copied
        // over the app database and an OK toast confirms success.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Uri file = data.getData();
            if (DatabaseHelper.copyFile(this, file, DatabaseHelper.getDatabaseFile(this))) {
                Toast.makeText(getApplicationContext(), getString(android.R.string.ok), Toast.LENGTH_LONG).show();
            }
        }
        if (resultCode == RESULT_OK) {
            // After recreation the picker field is null, so the picker is rebuilt from the
            // restored outputPath before the result is submitted.
            if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (cameraImagePicker == null) {
                    cameraImagePicker = new CameraImagePicker(this, outputPath);
                    cameraImagePicker.setImagePickerCallback(imagePickerCallback);
                }
                cameraImagePicker.submit(data);
            }
            // Gallery picks need no output path; a fresh ImagePicker is enough to read the result.
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(imagePickerCallback);
                }
                imagePicker.submit(data);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the camera output path and the new lead across recreation while the camera app
        // is in front. onActivityResult needs the path to rebuild the picker, and saveImage the
        // lead.
        outState.putString("picker_path", outputPath);
        outState.putParcelable("lead", lead);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Lead and path are restored together, keyed on the path entry that onSaveInstanceState
        // writes.
        if (savedInstanceState.containsKey("picker_path")) {
            outputPath = savedInstanceState.getString("picker_path");
            lead = savedInstanceState.getParcelable("lead");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 815 is handled, and permissions and grant results are parallel arrays
        // walked index by index. A camera grant starts the capture again and a denial shows a
        // snackbar; a storage grant exports the database, and a storage denial is ignored.
        if (requestCode == 815) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        takePicture();
                    } else {
                        showSnackbar(R.string.no_permission);
                    }
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        DatabaseHelper.exportDB(this);
                    }
                }
            }
        }
    }

    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes clears the form, sets the stored exhibitor id to 0 and opens LoginActivity without
        // finishing this activity. The neutral Sync button uploads with a dialog but keeps the
        // exhibitor list.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    clear();
                    settings.setExhibitorId(0);
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    SyncAsyncTask task = new SyncAsyncTask(this, true, false, false);
                    task.execute();
                    break;
            }
        };
        builder.setMessage(getText(R.string.menuLogout) + "?")
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNeutralButton(getText(R.string.sync), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener)
                .show();
    }

    /**
     * Removes the current lead's photo and thumbnail when a capture is cancelled. A missing file
     * or name is skipped. The record that OCR already stored is deleted too.
     */
    private void cleanup() {
        if (lead == null) return;
        // The file name checked below is the one saveImage set; a lead that never reached
        // saveImage has none, so only its record is deleted.
        lead.delete();
        if (lead.getFilename() != null && !lead.getFilename().isEmpty()) {
            File photo = new File(FileHelper.getPhotoPath(getApplicationContext()), lead.getFilename());
            File photothumb = new File(FileHelper.getPhotoThumbPath(getApplicationContext()), lead.getFilename());
            if (photo.exists()) {
                if (photo.delete()) {
                    Log.i(Config.LOG_TAG, "Delete: " + photo.getAbsolutePath());
                }
            }
            if (photothumb.exists()) {
                if (photothumb.delete()) {
                    Log.i(Config.LOG_TAG, "Delete: " + photothumb.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Resets state and views to the start screen: form widgets are hidden and emptied, only the
     * Add item stays visible, and the signature pad is cleared and enabled. takePicture and
     * pickImage call it before creating their new lead.
     */
    private void clear() {
        lead = null;
        fromIntent = false;
        signatureFileName = null;
        comment.setText(null);
        selectJobRole.setText(getString(R.string.list_job_role));
        selectFollowUpPriority.setText(getString(R.string.list_follow_up_priority));
        loggedIn.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);
        comment.setVisibility(View.GONE);
        introText.setVisibility(View.VISIBLE);
        tvName.setVisibility(View.GONE);
        tvCompany.setVisibility(View.GONE);
        changeExhibitor.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);
        selectJobRole.setVisibility(View.GONE);
        leadPriority.setVisibility(View.GONE);
        selectFollowUpPriority.setVisibility(View.GONE);
        country.setVisibility(View.GONE);
        country.resetToDefaultCountry();
        emailLabel.setVisibility(View.GONE);
        email.setVisibility(View.GONE);
        email.setText(null);

        menuSaveLead.setEnabled(false);
        menuSaveLead.setVisible(false);
        menuNext.setVisible(false);
        menuNext.setEnabled(false);
        menuAdd.setVisible(true);
        menuCancel.setVisible(false);

        signatureBox.setVisibility(View.GONE);
        signaturePad.clear();
        signaturePad.setEnabled(true);
        signatureButtons.setVisibility(View.GONE);
        buttonOk.setEnabled(false);
        leadPriority.clearChecked();

        // Removing a pending resetTimer keeps the timer of an earlier form from clearing a later
        // one before its full delay.
        handler.removeCallbacks(resetTimer);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
        }

        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, and updateOverview refreshes
        // the lead count after a save.
        invalidateOptionsMenu();
        updateOverview();
        hideKeyboard();
    }

    /**
     * Shows the exhibitor's lead count as the action bar subtitle, for example num_leads formatted
     * with 5 when the list holds five leads; a null list leaves the subtitle unchanged.
     */
    private void updateOverview() {
        if (exhibitor == null) return;
        List<Lead> list = Lead.getList(getApplicationContext(), exhibitor);
        if (getSupportActionBar() != null && list != null) {
            getSupportActionBar().setSubtitle(String.format(getString(R.string.num_leads), list.size()));
        }
    }

    /**
     * Skipped when unconfigured or logged out, so exhibitor keeps its old value. The greeting
     * names the exhibitor and appends the stored exhibitor name, trimmed, in parentheses, so "
     * Booth A " becomes " (Booth A)". An eid with no record sets exhibitor to null and leaves the
     * text unchanged.
     */
    private void setExhibitor() {
        if (settings.isNotConfigured() || settings.getExhibitorId() == 0) return;
        exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
        if (exhibitor != null) {
            String welcome = String.format(Locale.getDefault(), getString(R.string.logged_in), exhibitor.getName());
            String name = settings.getExhibitorName();
            if (name != null && !name.isEmpty()) {
                welcome += " (" + name.trim() + ")";
            }
            tvExhibitor.setText(welcome);
        }
    }

    /**
     * Collects the current form values; the country is the text shown by the picker, and hidden
     * views still hold their values after next.
     */
    private void save() {
        saveLead(exhibitor, country.getTextView_selectedCountry().getText().toString(),
                selectJobRole.getText().toString(), selectFollowUpPriority.getText().toString(),
                email.getText().toString(), comment.getText().toString());
    }

    private void saveLead(Exhibitor exhibitor,
                          String country,
                          String jobRole,
                          String followUpPriority,
                          String email,
                          String comment) {
        // A lead passed in by intent is not updated: a new Lead is built, and only the values set
        // below are written to it.
        if (lead == null || fromIntent) {
            lead = new Lead();
        }
        lead.setEid(exhibitor.getEid());
        lead.setExhibitorName(settings.getExhibitorName());
        lead.setEmail(email);
        lead.setCountry(country);

        // Placeholder text means nothing was chosen; the field on the lead is then left as it was.
        if (!jobRole.equalsIgnoreCase(getString(R.string.list_job_role))) {
            lead.setJobrole(jobRole);
        }

        if (!followUpPriority.equalsIgnoreCase(getString(R.string.list_follow_up_priority))) {
            lead.setFollowuppriority(followUpPriority);
        }

        // Toggle buttons map to the Lead priority constants; with none checked the priority is 0.
        int priority = 0;
        if (priority1.isChecked()) {
            priority = Lead.PRIORITY_COLD;
        } else if (priority2.isChecked()) {
            priority = Lead.PRIORITY_WARM;
        } else if (priority3.isChecked()) {
            priority = Lead.PRIORITY_HOT;
        }
        lead.setPriority(priority);

        lead.setComment(comment.trim());

        lead.setFilenamesignature(signatureFileName);
        // The lead is signed exactly when saveSignature stored a file name; with signatures
        // disabled that name stays null and the lead is unsigned.
        lead.setSigned(!(signatureFileName == null));
        // Marked as not yet sent; markTransfered sets the flag once the server lists the lead's
        // uuid.
        lead.setTransfered(false);
        lead.save();

        if (settings.getShowSnackbar()) {
            showSnackbar(R.string.lead_saved);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.lead_saved), Toast.LENGTH_LONG).show();
        }

        settings.resetTime();
        // Upload starts before clear resets the form; the snackbar or toast above has already
        // reported the local save.
        transferData();
        clear();
    }

    private void hideKeyboard() {
        hideKeyboard(this);
    }

    /**
     * Live mode uploads right after each save, only while online, with a "save" progress dialog
     * and without replacing the exhibitor list; offline, nothing is sent here.
     */
    private void transferData() {
        if (settings.getLiveMode()) {
            if (Online.isOnline(getApplicationContext())) {
                SyncAsyncTask task = new SyncAsyncTask(this, true, false, true);
                task.execute();
            }
        }
    }

    /**
     * A new Lead is created before the camera opens, so that its uuid can name the photo in
     * saveImage. The picker caches into the internal app directory and returns the output path,
     * which is kept for onActivityResult after recreation.
     */
    private void takePicture() {
        clear();
        lead = new Lead();
        cameraImagePicker = new CameraImagePicker(this);
        cameraImagePicker.setImagePickerCallback(imagePickerCallback);
        cameraImagePicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        outputPath = cameraImagePicker.pickImage();
        Log.e(Config.LOG_TAG, "Camera2: " + outputPath);
    }

    /**
     * Same steps as takePicture, but for the gallery; no output path is kept, since
     * onActivityResult can rebuild an ImagePicker without one.
     */
    private void pickImage() {
        clear();
        lead = new Lead();
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(imagePickerCallback);
        imagePicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        imagePicker.pickImage();
    }

    /**
     * Item ids match the cases in getJobRoleText and getFollowUpPriorityText. Id 0 is the
     * placeholder entry, so choosing it puts the placeholder text back, and saveLead then stores
     * no value for that field.
     */
    private void buildMenu() {
        DroppyMenuPopup.Builder builderJobRole = new DroppyMenuPopup.Builder(this, selectJobRole);
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role)).setId(0))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_1)).setId(1))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_2)).setId(2))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_3)).setId(3))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_4)).setId(4))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_5)).setId(5))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_6)).setId(6))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_7)).setId(7))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_8)).setId(8))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_9)).setId(9))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_10)).setId(10))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_11)).setId(11))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_12)).setId(12))
                .addSeparator();
        builderJobRole.addMenuItem(new DroppyMenuItem(getString(R.string.list_job_role_13)).setId(13))
                .addSeparator();
        builderJobRole.setOnClick((view, id) -> selectJobRole.setText(getJobRoleText(id)));
        droppyMenuJobRole = builderJobRole.build();

        DroppyMenuPopup.Builder builderFollowUpPriority = new DroppyMenuPopup.Builder(this, selectFollowUpPriority);
        builderFollowUpPriority.addMenuItem(new DroppyMenuItem(getString(R.string.list_follow_up_priority))
                .setId(0)).addSeparator();
        builderFollowUpPriority.addMenuItem(new DroppyMenuItem(getString(R.string.list_follow_up_priority_1))
                .setId(1)).addSeparator();
        builderFollowUpPriority.addMenuItem(new DroppyMenuItem(getString(R.string.list_follow_up_priority_2))
                .setId(2)).addSeparator();
        builderFollowUpPriority.addMenuItem(new DroppyMenuItem(getString(R.string.list_follow_up_priority_3))
                .setId(3)).addSeparator();
        builderFollowUpPriority.setOnClick((view, id) -> selectFollowUpPriority.setText(getFollowUpPriorityText(id)));
        droppyMenuFollowUpPriority = builderFollowUpPriority.build();
    }

    /**
     * Maps a popup id to its label; any id outside 1 to 13, including 0, gives the placeholder.
     */
    private String getJobRoleText(int id) {
        switch (id) {
            case 1:
                return getString(R.string.list_job_role_1);
            case 2:
                return getString(R.string.list_job_role_2);
            case 3:
                return getString(R.string.list_job_role_3);
            case 4:
                return getString(R.string.list_job_role_4);
            case 5:
                return getString(R.string.list_job_role_5);
            case 6:
                return getString(R.string.list_job_role_6);
            case 7:
                return getString(R.string.list_job_role_7);
            case 8:
                return getString(R.string.list_job_role_8);
            case 9:
                return getString(R.string.list_job_role_9);
            case 10:
                return getString(R.string.list_job_role_10);
            case 11:
                return getString(R.string.list_job_role_11);
            case 12:
                return getString(R.string.list_job_role_12);
            case 13:
                return getString(R.string.list_job_role_13);
            default:
                return getString(R.string.list_job_role);
        }
    }

    /**
     * Maps a popup id to its label; any id outside 1 to 3, including 0, gives the placeholder.
     */
    private String getFollowUpPriorityText(int id) {
        switch (id) {
            case 1:
                return getString(R.string.list_follow_up_priority_1);
            case 2:
                return getString(R.string.list_follow_up_priority_2);
            case 3:
                return getString(R.string.list_follow_up_priority_3);
            default:
                return getString(R.string.list_follow_up_priority);
        }
    }

    /**
     * Second step when signatures are on: hides the form fields and shows an empty pad with its
     * buttons. The save item stays hidden until saveSignature succeeds.
     */
    private void next() {
        hideKeyboard();
        signaturePad.clear();
        loggedIn.setVisibility(View.GONE);
        menuNext.setVisible(false);
        comment.setVisibility(View.GONE);
        selectJobRole.setVisibility(View.GONE);
        selectFollowUpPriority.setVisibility(View.GONE);
        leadPriority.setVisibility(View.GONE);
        country.setVisibility(View.GONE);
        signatureBox.setVisibility(View.VISIBLE);
        signatureButtons.setVisibility(View.VISIBLE);
        emailLabel.setVisibility(View.GONE);
        email.setVisibility(View.GONE);
    }

    /**
     * Both paths end in save. With signatures off, nothing is written and signatureFileName stays
     * null. With them on, the pad is written to a "signature" folder under "<package>" in the
     * app's external files directory; if that directory is missing, not writable or can't be
     * created, the method returns and the pad stays open.
     */
    private void saveSignature() {
        if (!settings.getEnableSignature()) {
            signaturePad.setEnabled(false);
            signatureButtons.setVisibility(View.GONE);
            menuSaveLead.setEnabled(true);
            menuSaveLead.setVisible(true);
            save();
            return;
        }
        File externalDir = getApplicationContext().getExternalFilesDir(null);
        if (externalDir == null || !externalDir.canWrite()) {
            Log.e(Config.LOG_TAG, "cant write");
            return;
        }
        File root = new File(externalDir, getPackageName());
        if (!root.exists() && !root.mkdir()) {
            return;
        }
        final File dir = new File(root, "signature");
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Uses the uuid of the lead created by takePicture or pickImage, so the photo and the
        // signature share a name base.
        signatureFileName = lead.getUuid() + ".png";
        final File file = new File(dir, signatureFileName);
        Bitmap bitmap = signaturePad.getTransparentSignatureBitmap(true, null);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Save runs only if the file exists after writing; an IOException is printed and the
            // pad stays open.
            if (file.exists()) {
                lead.setFilenamesignature(signatureFileName);
                signaturePad.setEnabled(false);
                signatureButtons.setVisibility(View.GONE);
                menuSaveLead.setEnabled(true);
                menuSaveLead.setVisible(true);
                save();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for each chosen image: shows the form, starts the reset timer, and copies the image and
     * its thumbnail into "photos" and "photos/thumb" under FileHelper.getPath. A directory that
     * can't be created is only logged, and the copies are still attempted.
     */
    private void saveImage(ChosenImage chosenImage) {
        introText.setVisibility(View.GONE);
        preview.setVisibility(View.VISIBLE);
        comment.setVisibility(View.VISIBLE);
        selectJobRole.setVisibility(View.VISIBLE);
        emailLabel.setVisibility(View.VISIBLE);
        country.setVisibility(View.VISIBLE);
        email.setVisibility(View.VISIBLE);
        menuNext.setVisible(true);
        menuNext.setEnabled(true);

        if (settings.getShowLeadPriority()) {
            leadPriority.setVisibility(View.VISIBLE);
        }

        menuAdd.setVisible(false);
        menuCancel.setVisible(true);
        // The open form returns to the front page after 120 seconds (frontpage setting).
        handler.postDelayed(resetTimer, 120000);

        File appPath = new File(FileHelper.getPath(this, false));
        if (!appPath.exists() && !appPath.mkdirs()) {
            Log.e(Config.LOG_TAG, "Can't create " + appPath.getAbsolutePath());
        }
        File images = new File(appPath, "photos");
        if (!images.exists() && !images.mkdirs()) {
            Log.e(Config.LOG_TAG, "Can't create " + images.getAbsolutePath());
        }
        File thumbs = new File(images, "thumb");
        if (!thumbs.exists() && !thumbs.mkdirs()) {
            Log.e(Config.LOG_TAG, "Can't create " + thumbs.getAbsolutePath());
        }

        // Both names come from the lead's uuid, so a second image for the same lead maps to the
        // same two files.
        File imgFile = new File(images, lead.getUuid() + ".jpg");
        File thumbFile = new File(thumbs, lead.getUuid() + ".jpg");

        // Files already present under the lead's uuid are kept. A failed copy leaves the preview
        // and the OCR input missing, and keeps the picker's files below.
        boolean copied = true;
        if (!imgFile.exists()) {
            try {
                FileHelper.copyFileUsingStream(new File(chosenImage.getOriginalPath()), imgFile);
            } catch (Exception e) {
                copied = false;
            }
        }
        if (!thumbFile.exists()) {
            try {
                FileHelper.copyFileUsingStream(new File(chosenImage.getThumbnailPath()), thumbFile);
            } catch (Exception e) {
                copied = false;
            }
        }

        // The preview shows the thumbnail copy; tapping it opens the full-size copy in
        // ImageViewActivity.
        String imgPath = thumbFile.getAbsolutePath();
        Ion.with(preview)
                .animateIn(R.anim.fadein_fast)
                .load(imgPath);

        preview.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), ImageViewActivity.class)
                .putExtra(ImageViewActivity.FILENAME, imgFile.getAbsolutePath())));
        // Only the file name is stored on the lead; cleanup and ocrDetect rebuild full paths from
        // it.
        lead.setFilename(imgFile.getName());

        // The picker's temporary original, thumbnail and small thumbnail are deleted only when
        // both copies succeeded.
        if (copied && new File(chosenImage.getOriginalPath()).delete()) {
            Log.i(Config.LOG_TAG, "Original deleted");
        }
        if (copied && new File(chosenImage.getThumbnailPath()).delete()) {
            Log.i(Config.LOG_TAG, "Thumb deleted");
        }
        if (copied && new File(chosenImage.getThumbnailSmallPath()).delete()) {
            Log.i(Config.LOG_TAG, "Thumb Small deleted");
        }
        // OCR starts only with the OCR setting on and a connection, and it reads the copied photo,
        // which is why it comes after the copy.
        if (settings.getOcr() && Online.isOnline(getApplicationContext())) {
            ocrDetect();
        }
    }

    /**
     * The second argument names the app-private file that receives the OCR result.
     */
    private void ocrDetect() {
        File file = new File(FileHelper.getPhotoPath(getApplicationContext()), lead.getFilename());
        AsyncProcessTask task = new AsyncProcessTask(this);
        task.execute(file.getAbsolutePath(), "result.txt");
    }

    /**
     * Applies the OCR XML to the lead and saves the record at once. Name and company are shown
     * only when non-empty, and the email field is filled only while it is still empty, so text the
     * user typed is kept.
     */
    private void showLead(Element element) {
        lead.setFromXml(element);
        lead.save();
        if (lead.getName() != null && !lead.getName().isEmpty()) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(lead.getName());
        }
        if (lead.getCompany() != null && !lead.getCompany().isEmpty()) {
            tvCompany.setVisibility(View.VISIBLE);
            tvCompany.setText(lead.getCompany());
        }
        if (lead.getEmail() != null && !lead.getEmail().isEmpty() && email.getText().length() == 0) {
            email.setText(lead.getEmail());
        }
    }

    private void tips() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tips_title))
                .setMessage(getString(R.string.tips))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setIcon(R.drawable.ic_menu_help_dark)
                .show();
    }

    /**
     * Opens the system document picker in the given start folder; the result returns under request
     * code 2 to onActivityResult.
     */
    private void openFile(Uri pickerInitialUri) {
        Intent startForResult = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        startForResult.addCategory(Intent.CATEGORY_OPENABLE);
        startForResult.setType("*/*"); // Note: NOT "file/*"
        startForResult.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(startForResult, 2);
    }

    /**
     * Asks before exporting; after a successful export the import item is re-enabled to match the
     * new backup, and the toast shows the backup file's path.
     */
    public void exportBackup(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (DatabaseHelper.exportDB(activity)) {
                        if (menuImport != null) {
                            menuImport.setEnabled(DatabaseHelper.databaseBackupExists());
                        }
                        Toast.makeText(activity, activity.getString(android.R.string.ok) + ": " + DatabaseHelper.getBackupFile().getAbsolutePath(),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        };
        builder.setMessage(activity.getText(R.string.exportDB) + "?").setTitle(R.string.app_name)
                .setPositiveButton(activity.getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(activity.getText(android.R.string.no), dialogClickListener).show();
    }

    /**
     * Asks before replacing the database from the backup; success shows an OK toast and failure
     * shows nothing.
     */
    private void importBackup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (DatabaseHelper.importDB(this)) {
                        Toast.makeText(getApplicationContext(), getString(android.R.string.ok), Toast.LENGTH_LONG).show();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        };
        builder.setMessage(getText(R.string.importDB) + "?").setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
    }

    /**
     * Shares the backup through FileProvider, whose authority string must match the provider
     * declared in the manifest; the read grant lets the receiving app open the URI. Any exception
     * is only printed.
     */
    private void share() {
        if (!DatabaseHelper.databaseBackupExists()) {
            return;
        }
        try {
            File dbfile = DatabaseHelper.getBackupFile();
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "de.ixralio.lead2.provider", dbfile);
            if (uri != null) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "lead2.backup.db");
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sharingIntent.setDataAndType(uri, getContentResolver().getType(uri));
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.sendDB)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads photos, signatures and lead data in one multipart POST to the configured URL plus
     * "lead2/", then applies the server's reply. The activity is held weakly, so a pending task
     * does not keep a finished activity alive. showDialog controls the progress dialog, save asks
     * the server for data (getdata 1) and replaces the local exhibitor list, and messageSave picks
     * "save" over "sync" as the dialog text.
     */
    private static class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<LeadScanActivity> activityReference;
        private final boolean showDialog;
        private final boolean save;
        private final boolean messageSave;
        private ProgressDialog progressDialog;

        SyncAsyncTask(LeadScanActivity activity, boolean showDialog, boolean save, boolean messageSave) {
            activityReference = new WeakReference<>(activity);
            this.showDialog = showDialog;
            this.save = save;
            this.messageSave = messageSave;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LeadScanActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            // Sync is disabled while the task runs and re-enabled in onPostExecute.
            activity.menuSync.setEnabled(false);
            if (showDialog) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(messageSave ? R.string.save : R.string.sync));
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            LeadScanActivity activity = activityReference.get();
            if (activity == null) {
                // A null result tells onPostExecute that the activity was gone.
                return null;
            }
            boolean status = false;
            // Stays empty when the request fails or has no body; parsing it below then fails and
            // shows connection_error.
            String response = "";
            try {
                String link = activity.settings.getUrl() + "lead2/";
                Log.e(Config.LOG_TAG, "URL: " + link);
                if (activity.settings.isDebug()) {
                    Log.i(Config.LOG_TAG, link);
                }
                OkHttpClient client = activity.getNewHttpClient();
                if (activity.settings.isDebug()) {
                    Log.i(Config.LOG_TAG, "JSON: " + activity.getSyncData().toString());
                }
                List<File> photo = activity.getSyncDataPhotos(activity);
                List<File> signature = activity.getSyncDataSignature(activity);
                // Form fields: each photo as "file[]" typed image/jpg, each signature as
                // "signature[]" typed image/png, then the lead JSON, token, device id, getdata
                // flag, version code, event id, and the cached setting as 1 or 0.
                final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (File file : photo) {
                    builder.addFormDataPart("file[]", file.getName(), RequestBody.create(file, MediaType.parse("image/jpg")));
                }
                for (File file : signature) {
                    builder.addFormDataPart("signature[]", file.getName(), RequestBody.create(file, MediaType.parse("image/png")));
                }
                builder.addFormDataPart("json", activity.getSyncData().toString());
                builder.addFormDataPart("token", "YOUR_SYNC_TOKEN");
                builder.addFormDataPart("device", LeadApp.getDeviceId(activity));
                builder.addFormDataPart("getdata", save ? "1" : "0");
                builder.addFormDataPart("version", LeadApp.getVersionCodeString(activity));
                builder.addFormDataPart("eventId", String.valueOf(activity.settings.getEventId()));
                builder.addFormDataPart("cached", String.valueOf(activity.settings.getCached() ? 1 : 0));
                MultipartBody requestBody = builder.build();
                Request request = new Request.Builder().url(link).post(requestBody).build();
                Call call = client.newCall(request);
                // execute() blocks this background thread until the server answers or the call
                // fails.
                ResponseBody responseBody = call.execute().body();
                if (responseBody != null) {
                    response = responseBody.string();
                }
                if (activity.settings.isDebug()) {
                    Log.e(Config.LOG_TAG, "Response: " + response);
                }
            } catch (Exception e) {
                // Only IllegalArgumentException, such as one from a malformed URL, gets its own
                // snackbar here; other failures surface when the empty response is parsed below.
                if (e instanceof IllegalArgumentException) {
                    activity.showSnackbar(R.string.connection_error);
                }
                e.printStackTrace();
            }

            Gson gson = new GsonBuilder().create();
            try {
                // With an empty response Gson returns null, isSuccess then throws, and the catch
                // shows connection_error with status false. On success, save replaces exhibitors
                // and marks leads, or only marks leads when save is off; a reply without success
                // shows the server's message.
                SyncResponse syncResponse = gson.fromJson(response, SyncResponse.class);
                if (syncResponse.isSuccess()) {
                    status = true;
                }
                if (save && syncResponse.isSuccess()) {
                    save(activity, syncResponse);
                } else if (!save && syncResponse.isSuccess()) {
                    markTransfered(activity, syncResponse);
                } else if (!syncResponse.isSuccess()) {
                    activity.showSnackbar(syncResponse.getMessage());
                }
            } catch (Exception e) {
                activity.showSnackbar(R.string.connection_error);
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // status is null only when doInBackground found the activity gone.
            if (status == null) {
                return;
            }
            LeadScanActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            activity.menuSync.setEnabled(true);
            if (showDialog && progressDialog != null) {
                progressDialog.dismiss();
            }
            // Success shows a lead_saved dialog, and an exception while showing it is ignored;
            // resetTime runs after both success and failure.
            if (status) {
                try {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.app_name))
                            .setMessage(activity.getString(R.string.lead_saved))
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .show();
                } catch (Exception e) {
                    // do nothing
                }
            }
            activity.settings.resetTime();
        }

        /**
         * Deletes every stored exhibitor, saves the ones in the response by index and then marks
         * transferred leads; an exception in the loop stops it and skips the marking.
         */
        void save(LeadScanActivity activity, SyncResponse syncResponse) {
            if (save) {
                Exhibitor.deleteAll(Exhibitor.class);
                try {
                    for (int i = 0; i < syncResponse.getCountExhibitors(); i++) {
                        Exhibitor exhibitor = syncResponse.getExhibitor(i);
                        exhibitor.save();
                    }
                    markTransfered(activity, syncResponse);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        /**
         * For each uuid the server confirmed, the matching local lead is flagged as transferred
         * and saved, then deleted when the delete-after-sync setting is on; unknown uuids are
         * skipped.
         */
        private void markTransfered(LeadScanActivity activity, SyncResponse syncResponse) {
            List<String> list = syncResponse.getTransfered();
            for (String uuid : list) {
                Lead lead = Lead.getLeadByUuid(uuid);
                if (lead != null) {
                    lead.setTransfered(true);
                    lead.save();
                    if (activity.settings.getDeleteRecordAfterSync()) {
                        lead.delete();
                    }
                }
            }
        }
    }

    /**
     * Sends one photo to the OCR service's business-card processing, waits for it to finish, and
     * returns the parsed XML root, or null on any failure. Progress strings replace the message of
     * the dialog shown in onPreExecute, and onPostExecute passes the result to showLead.
     */
    public static class AsyncProcessTask extends AsyncTask<String, String, Element> {
        private final WeakReference<LeadScanActivity> activityReference;
        private ProgressDialog dialog;

        AsyncProcessTask(LeadScanActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            LeadScanActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage("Processing");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Element element) {
            LeadScanActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Called with a null element as well when recognition failed.
            activity.showLead(element);
        }

        @Override
        protected Element doInBackground(String... paths) {
            LeadScanActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            Element resultElement = null;
            // paths[0] is the photo path and paths[1] the name of the private output file.
            String pathToFile = paths[0];
            String outputPathToFile = paths[1];
            try {
                Client restClient = new Client();
                restClient.applicationId = "YOUR_OCR_APP_ID";
                restClient.password = "YOUR_OCR_PASSWORD";
                publishProgress(activity.getString(R.string.ocr_upload_image));

                BusCardSettings settings = new BusCardSettings();
                // Recognition languages and XML output; the downloaded result is parsed with
                // XmlParser.
                settings.setLanguage("German,English,French,Dutch");
                settings.setOutputFormat(BusCardSettings.OutputFormat.xml);

                Task task = restClient.processBusinessCard(pathToFile, settings);
                // Polls every 5 seconds until the service reports the task as no longer active.
                while (task.isTaskActive()) {
                    Thread.sleep(5000);
                    task = restClient.getTaskStatus(task.Id);
                }
                // Only a completed task is downloaded. A credit shortage or any other end state
                // throws, and the catch below shows "Error: " plus the message in the dialog
                // before null is returned.
                if (task.Status == Task.TaskStatus.Completed) {
                    publishProgress(activity.getString(R.string.ocr_download));
                    // The result goes to a MODE_PRIVATE app file, is read back line by line as
                    // UTF-8, and is joined with the system line separator before parsing.
                    try (FileOutputStream fos = activity.openFileOutput(outputPathToFile, MODE_PRIVATE)) {
                        restClient.downloadResult(task, fos);
                    }

                    publishProgress(activity.getString(R.string.ocr_ready));
                    try {
                        StringBuilder result = new StringBuilder();
                        try (FileInputStream fileInputStream = activity.openFileInput(outputPathToFile)) {
                            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
                            try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    result.append(line).append(System.lineSeparator());
                                }
                            }
                        }
                        resultElement = XmlParser.parse(result.toString());
                        Log.e(Config.LOG_TAG, "Result: \n" + result);
                    } catch (Exception e) {
                        // A read or parse failure is only printed, leaving resultElement null.
                        e.printStackTrace();
                    }

                } else if (task.Status == Task.TaskStatus.NotEnoughCredits) {
                    throw new Exception("Not enough credits to process task. Add more pages to your application's account.");
                } else {
                    throw new Exception("Task failed");
                }
            } catch (Exception e) {
                publishProgress("Error: " + e.getMessage());
            }
            return resultElement;
        }

        @Override
        protected void onProgressUpdate(String... status) {
            // dialog was created in onPreExecute, which runs before any progress update.
            dialog.setMessage(status[0]);
        }
    }
}
