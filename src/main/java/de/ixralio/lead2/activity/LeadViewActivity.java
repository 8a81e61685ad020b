/*
 * Shows one lead taken from the launching intent and lets the user edit its comment and its cold,
 * warm or hot priority. Contact fields that are empty are hidden, and the photo and signature
 * thumbnails open full size when tapped. save() stores edits locally and marks the lead
 * untransferred; only a real comment change passes control to transferData(), which runs
 * SyncAsyncTask to post the sync data and flag the uuids the server returns. The survey tab stores
 * the lead before opening SurveyActivity with request code 5, and onActivityResult takes the
 * edited lead back. Back navigation checks for an unsaved comment first.
 */
package de.ixralio.lead2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.koushikdutta.ion.Ion;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.application.LeadApp;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.model.Question;
import de.ixralio.lead2.model.SyncResponse;
import de.ixralio.lead2.util.Config;
import de.ixralio.lead2.util.FileHelper;
import de.ixralio.lead2.util.Online;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LeadViewActivity extends BaseActivity {

    private EditText comment;
    /**
     * Stays null when the intent carries no lead, and is replaced by the lead that the survey
     * screen returns.
     */
    private Lead lead;
    private MaterialButtonToggleGroup leadPriority;
    private MaterialButton priority1;
    private MaterialButton priority2;
    private MaterialButton priority3;
    private BottomNavigationView bottomNavigationView;
    /**
     * Hidden when the exhibitor has no questions; onResume sets its badge only when this has been
     * looked up.
     */
    private MenuItem menuSurvey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_view);

        TextView nameView = findViewById(R.id.name);
        TextView companyView = findViewById(R.id.company);
        TextView jobTitleView = findViewById(R.id.jobtitle);
        TextView emailView = findViewById(R.id.email);
        TextView countryView = findViewById(R.id.country);
        TextView selectedJobRole = findViewById(R.id.select_job_role);
        TextView selectedFollowUp = findViewById(R.id.select_follow_up_priority);
        ImageView previewAttachment = findViewById(R.id.preview);
        ImageView previewSignature = findViewById(R.id.signature);
        comment = findViewById(R.id.comment);
        leadPriority = findViewById(R.id.lead_priority);
        priority1 = findViewById(R.id.priority1);
        priority2 = findViewById(R.id.priority2);
        priority3 = findViewById(R.id.priority3);

        Exhibitor exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
        // The survey is offered only when the logged-in exhibitor is found and has at least one
        // question; the same flag hides both the whole bar and the item.
        boolean showSurvey = (exhibitor != null && !Question.getList(exhibitor).isEmpty());

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setVisibility((showSurvey)
                ? View.VISIBLE
                : View.GONE);
        // Returning true lets every item show as selected, but only the survey item triggers an
        // action.
        bottomNavigationView.setOnItemSelectedListener(menuItem -> {
            if (menuItem.getItemId() == R.id.menuSurvey) {
                startSurvey();
            }

            return true;
        });
        menuSurvey = bottomNavigationView.getMenu().findItem(R.id.menuSurvey);
        menuSurvey.setVisible(showSurvey);

        // A toggle click stores the priority without closing the screen. A priority change alone
        // does not count as a change in save(), so it starts a transfer only if the comment text
        // also differs.
        priority1.setOnClickListener(v -> save(false));
        priority2.setOnClickListener(v -> save(false));
        priority3.setOnClickListener(v -> save(false));

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(Lead.EXTRA_LEAD)) {
            // The class loader must be set before getParcelableExtra so the Lead parcelable can be
            // unmarshalled.
            intent.setExtrasClassLoader(Lead.class.getClassLoader());
            lead = intent.getParcelableExtra(Lead.EXTRA_LEAD);

            if (lead != null) {
                if (lead.getName() != null && !lead.getName().isEmpty()) {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(lead.getName());
                } else {
                    nameView.setVisibility(View.GONE);
                }

                if (lead.getCompany() != null && !lead.getCompany().isEmpty()) {
                    companyView.setVisibility(View.VISIBLE);
                    companyView.setText(lead.getCompany());
                } else {
                    companyView.setVisibility(View.GONE);
                }

                if (lead.getJobtitle() != null && !lead.getJobtitle().isEmpty()) {
                    jobTitleView.setVisibility(View.VISIBLE);
                    jobTitleView.setText(lead.getJobtitle());
                } else {
                    jobTitleView.setVisibility(View.GONE);
                }

                if (lead.getEmail() != null && !lead.getEmail().isEmpty()) {
                    emailView.setVisibility(View.VISIBLE);
                    emailView.setText(String.format(Locale.getDefault(), getString(R.string.title_email), lead.getEmail()));
                } else {
                    emailView.setVisibility(View.GONE);
                }

                if (lead.getCountry() != null && !lead.getCountry().isEmpty()) {
                    countryView.setVisibility(View.VISIBLE);
                    countryView.setText(String.format(Locale.getDefault(), getString(R.string.title_country), lead.getCountry()));
                } else {
                    countryView.setVisibility(View.GONE);
                }

                // The job role is hidden when it still equals the placeholder string of the list,
                // compared ignoring case; the follow-up priority below uses the same rule.
                if (lead.getJobrole() != null && !lead.getJobrole().equalsIgnoreCase(getString(R.string.list_job_role))) {
                    selectedJobRole.setVisibility(View.VISIBLE);
                    selectedJobRole.setText(String.format(Locale.getDefault(), getString(R.string.title_job_role), lead.getJobrole()));
                } else {
                    selectedJobRole.setVisibility(View.GONE);
                }

                if (lead.getFollowuppriority() != null && !lead.getFollowuppriority().equalsIgnoreCase(getString(R.string.list_follow_up_priority))) {
                    selectedFollowUp.setVisibility(View.VISIBLE);
                    selectedFollowUp.setText(String.format(Locale.getDefault(), getString(R.string.title_follow_up_priority), lead.getFollowuppriority()));
                } else {
                    selectedFollowUp.setVisibility(View.GONE);
                }

                comment.setText(lead.getComment());
                // The stored priority is shown on its toggle; check() fires no click, so nothing is saved.
                if (lead.getPriority() == Lead.PRIORITY_COLD) leadPriority.check(R.id.priority1);
                else if (lead.getPriority() == Lead.PRIORITY_WARM) leadPriority.check(R.id.priority2);
                else if (lead.getPriority() == Lead.PRIORITY_HOT) leadPriority.check(R.id.priority3);

                // The preview loads from the thumbnail directory, while a tap opens the full image
                // from the photo directory. Without a file, a bundled placeholder image is shown
                // instead.
                if (lead.getFilename() != null) {
                    String path = new File(FileHelper.getPhotoThumbPath(this), lead.getFilename()).getAbsolutePath();
                    previewAttachment.setVisibility(View.VISIBLE);
                    Ion.with(previewAttachment)
                            .animateIn(R.anim.fadein_fast)
                            .load(path);

                    previewAttachment.setOnClickListener(v -> {
                        String p = new File(FileHelper.getPhotoPath(LeadViewActivity.this), lead.getFilename()).getAbsolutePath();
                        startActivity(new Intent(getApplicationContext(), ImageViewActivity.class).putExtra(ImageViewActivity.FILENAME, p));
                    });
                } else {
                    previewAttachment.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.noimage));
                }

                // The signature has no placeholder; without a file its view keeps the visibility
                // from the layout.
                if (lead.getFilenamesignature() != null) {
                    String path = new File(FileHelper.getSignaturePath(this), lead.getFilenamesignature()).getAbsolutePath();
                    previewSignature.setVisibility(View.VISIBLE);
                    Ion.with(previewSignature)
                            .animateIn(R.anim.fadein_fast)
                            .load(path);

                    previewSignature.setOnClickListener(v -> {
                        String p = new File(FileHelper.getSignaturePath(LeadViewActivity.this), lead.getFilenamesignature()).getAbsolutePath();
                        startActivity(new Intent(getApplicationContext(), ImageViewActivity.class).putExtra(ImageViewActivity.FILENAME, p));
                    });
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An exhibitor id of 0 means nobody is logged in, so the login screen is opened. The rest
        // of this method still runs, because finish() does not return early.
        if (settings.getExhibitorId() == 0) {
            startActivity(new Intent(LeadViewActivity.this, LoginActivity.class));
            finish();
        }

        leadPriority.setVisibility((settings.getShowLeadPriority())
                ? View.VISIBLE
                : View.GONE);

        // The badge shows 1 only for a non-null survey other than "[]". It is removed only for a
        // null survey, so a survey equal to "[]" leaves the badge as it was.
        if (menuSurvey != null && lead != null && lead.getSurvey() != null && !Objects.equals(lead.getSurvey(), "[]")) {
            bottomNavigationView.getOrCreateBadge(R.id.menuSurvey).setNumber(1);
        } else if (lead != null && lead.getSurvey() == null) {
            bottomNavigationView.removeBadge(R.id.menuSurvey);
        }

        settings.resetTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        settings.resetTime();
    }

    @Override
    public void onBackPressed() {
        // An unsaved comment either prompts the user or, with autosave on, is saved and the screen
        // closes; without one, back behaves normally.
        if (checkSaveComment() && !settings.getAutosaveComment()) {
            askSaveComment();
        } else if (checkSaveComment() && settings.getAutosaveComment()) {
            save(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leadview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem mi) {
        int itemId = mi.getItemId();
        if (itemId == R.id.menuSave) {
            save(true);
        } else if (itemId == R.id.menuOcr) {
            startActivity(new Intent(getApplicationContext(), LeadOcrViewActivity.class).putExtra(Lead.EXTRA_LEAD, lead).putExtra(Lead.EXTRA_LEAD_ID, lead.getId()));
        } else if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    /**
     * The finish argument asks for the screen to close once storing, and any transfer it starts,
     * is done.
     */
    private void save(boolean finish) {
        boolean changed = false;
        int priority;

        // A change counts only when the trimmed texts differ ignoring case. For example, stored
        // "Hello " and typed "hello" give no change, so the lead is stored locally but no transfer
        // starts.
        if (lead != null && comment.getText() != null) {
            // A change counts only when the trimmed texts differ ignoring case, so an edit of
            // whitespace or letter case is stored locally but never starts a transfer. A null
            // stored comment compares as empty.
            if (!comment.getText().toString().trim().equalsIgnoreCase(Objects.toString(lead.getComment(), "").trim()))
                changed = true;
        }

        // This branch runs whenever a lead and editable text exist. The else branch is reached
        // only when the text is null; there changed is always false, so it stores the priority and
        // never transfers.
        if (lead != null && comment.getText() != null) {
            lead.setComment(comment.getText().toString());
            // With no toggle checked, the priority is stored as 0.
            if (priority1.isChecked())
                priority = Lead.PRIORITY_COLD;
            else if (priority2.isChecked())
                priority = Lead.PRIORITY_WARM;
            else if (priority3.isChecked())
                priority = Lead.PRIORITY_HOT;
            else
                priority = 0;

            lead.setPriority(priority);
            // The lead is flagged untransferred on every save, even without a change, so a later
            // sync can pick it up again.
            lead.setTransfered(false);
            lead.save();

            // When a transfer starts, closing is left to transferData, which closes either at once
            // or after the task finishes.
            if (changed) {
                transferData(finish);
            } else if (finish)
                finish();
        } else if (lead != null && (priority1.isChecked() || priority2.isChecked() || priority3.isChecked())) {
            if (priority1.isChecked())
                priority = Lead.PRIORITY_COLD;
            else if (priority2.isChecked())
                priority = Lead.PRIORITY_WARM;
            else if (priority3.isChecked())
                priority = Lead.PRIORITY_HOT;
            else
                priority = 0;

            lead.setPriority(priority);
            lead.setTransfered(false);
            lead.save();
            if (changed) {
                transferData(finish);
            } else if (finish)
                finish();
        }
    }

    private void transferData(boolean finish) {
        // A transfer happens only in live mode with a connection. Otherwise the lead keeps the
        // untransferred flag that save() just stored, and the screen closes at once if asked.
        if (settings.getLiveMode() && Online.isOnline(getApplicationContext())) {
            new SyncAsyncTask(LeadViewActivity.this, true, false, finish).execute();
        } else if (finish) {
            finish();
        }
    }

    /**
     * Holds the activity only weakly, so a running request does not keep a closed screen alive.
     * showDialog shows a blocking progress dialog, save asks the server for data back and replaces
     * the local exhibitors, and close finishes the activity afterwards. This screen always passes
     * showDialog true and save false.
     */
    private static class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<LeadViewActivity> activityReference;

        private final boolean showDialog;
        private ProgressDialog pd;
        private final boolean save;
        private final boolean close;

        SyncAsyncTask(LeadViewActivity context, boolean showDialog, boolean save, boolean close) {
            activityReference = new WeakReference<>(context);
            this.showDialog = showDialog;
            this.save = save;
            this.close = close;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LeadViewActivity activity = activityReference.get();
            if (activity == null) return;

            if (showDialog) {
                pd = new ProgressDialog(activity);
                pd.setCancelable(false);
                pd.setMessage(activity.getString(R.string.save));
                pd.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            LeadViewActivity activity = activityReference.get();
            // Returning null makes onPostExecute skip everything, including dismissing the
            // progress dialog.
            if (activity == null) return null;

            String requestResult = null;

            try {
                final String url = activity.settings.getUrl() + "lead2/";
                Log.e(Config.LOG_TAG, "URL: " + url);

                if (activity.settings.isDebug())
                    Log.i(Config.LOG_TAG, url);

                OkHttpClient okHttpClient = activity.getNewHttpClient();

                if (activity.settings.isDebug())
                    Log.i(Config.LOG_TAG, "JSON: " + activity.getSyncData().toString());

                // The lead data goes as the "json" form field; "getdata" is "1" only when
                // exhibitor data is wanted back, and "cached" is sent as 1 or 0.
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("json", activity.getSyncData().toString())
                        .addFormDataPart("token", "YOUR_API_TOKEN")
                        .addFormDataPart("device", LeadApp.getDeviceId(activity))
                        .addFormDataPart("getdata", (save) ? "1" : "0")
                        .addFormDataPart("version", LeadApp.getVersionCodeString(activity))
                        .addFormDataPart("eventId", String.valueOf(activity.settings.getEventId()))
                        .addFormDataPart("cached", String.valueOf((activity.settings.getCached()) ? 1 : 0))
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                Response response = okHttpClient.newCall(request).execute();
                ResponseBody responseBody = response.body();
                if (responseBody != null)
                    requestResult = responseBody.string();

                if (activity.settings.isDebug())
                    Log.e(Config.LOG_TAG, "Response: " + requestResult);

            } catch (Exception e) {
                // Only an IllegalArgumentException shows the connection error here. Other failures
                // are only printed, leaving requestResult null for the parsing step below.
                if (e instanceof IllegalArgumentException)
                    activity.showSnackbar(R.string.connection_error);

                e.printStackTrace();
            }

            Gson gson = new GsonBuilder()
                    .create();

            try {
                // A null result makes Gson return null, so the isSuccess() call throws and the
                // catch below shows the connection error.
                SyncResponse syncResponse = gson.fromJson(requestResult, SyncResponse.class);

                // On success, the task either replaces the exhibitors and flags leads or only
                // flags leads; on failure, the server's message is shown.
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

            // The task reports true even after a failure, so onPostExecute still dismisses the
            // dialog and closes the screen if asked.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) return;

            LeadViewActivity activity = activityReference.get();
            if (activity == null) return;

            if (showDialog && pd != null) {
                pd.dismiss();
            }

            activity.settings.resetTime();

            if (close)
                activity.finish();
        }

        /**
         * All exhibitors are deleted before the new ones are saved. If saving throws partway, the
         * exhibitors saved so far remain and no leads are flagged as transferred.
         */
        void save(LeadViewActivity activity, SyncResponse syncResponse) {
            if (save) {
                Exhibitor.deleteAll(Exhibitor.class);

                try {
                    for (int i = 0; i < syncResponse.getCountExhibitors(); i++) {
                        Exhibitor exhibitor = syncResponse.getExhibitor(i);
                        exhibitor.save();
                    }

                    markTransfered(activity, syncResponse);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each uuid the server returns that matches a local lead is flagged transferred and saved,
         * then deleted when the settings ask for that; uuids with no local lead are skipped.
         */
        private void markTransfered(LeadViewActivity activity, SyncResponse syncResponse) {
            for (String uuid : syncResponse.getTransfered()) {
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
     * The lead is stored and transferred without closing the screen before the survey opens. With
     * a null lead, the survey still opens, with a null extra.
     */
    private void startSurvey() {
        if (lead != null) {
            lead.save();
            transferData(false);
        }

        startActivityForResult(new Intent(getApplicationContext(), SurveyActivity.class).putExtra(Lead.EXTRA_LEAD, lead), 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 5 matches the one used in startSurvey; only an OK result that carries a
        // lead replaces the current one.
        if (requestCode == 5 && resultCode == RESULT_OK && data.hasExtra(Lead.EXTRA_LEAD)) {
            lead = data.getParcelableExtra(Lead.EXTRA_LEAD);

            if (lead != null) {
                lead.save();
                transferData(false);
                // The badge follows the same rule as in onResume: 1 for a filled survey, removed
                // only for null.
                if (lead.getSurvey() != null && !Objects.equals(lead.getSurvey(), "[]")) {
                    bottomNavigationView.getOrCreateBadge(R.id.menuSurvey).setNumber(1);
                } else if (lead.getSurvey() == null) {
                    bottomNavigationView.removeBadge(R.id.menuSurvey);
                }
            }
        }
    }

    /**
     * The text must be non-empty and differ exactly, including case, from the stored comment, so
     * clearing a comment does not count. Stored "Hello" and typed "hello" count here, yet save()
     * finds no change, so the lead is stored and the screen closes without a transfer.
     */
    private boolean checkSaveComment() {
        return !comment.getText().toString().isEmpty() && (lead != null && !comment.getText().toString().equals(lead.getComment()));
    }

    /**
     * Yes saves and closes the screen, while No dismisses the dialog and closes without storing
     * the edit.
     */
    private void askSaveComment() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dcl = (d, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                save(true);
            } else {
                d.dismiss();
                finish();
            }
        };

        dialog.setMessage(R.string.save_comment)
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dcl)
                .setNegativeButton(getText(android.R.string.no), dcl)
                .show();
    }

}
