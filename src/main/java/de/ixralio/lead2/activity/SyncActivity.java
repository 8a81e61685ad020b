/*
 * Lets the user enter or scan a server URL, then runs a sync that uploads local data and lead
 * photos and signatures and replaces the local exhibitors, questions and options with the
 * server's. The sync button or sync() saves the URL and starts SyncAsyncTask, which posts a
 * multipart request in the background and passes a successful SyncResponse to save(). save() runs
 * on that background thread, so every view change goes through runOnUiThread. It may first ask the
 * user to pick an event or confirm a wipe after an event mismatch; both dialogs call sync() again
 * with updated settings. The screen also shows the device ID as text and as a QR code of device
 * details.
 */
package de.ixralio.lead2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaredrummler.android.device.DeviceName;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.application.LeadApp;
import de.ixralio.lead2.model.Event;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.model.Option;
import de.ixralio.lead2.model.Question;
import de.ixralio.lead2.model.SyncResponse;
import de.ixralio.lead2.util.Config;
import de.ixralio.lead2.util.Debug;
import de.ixralio.lead2.util.ListDialog;
import de.ixralio.lead2.util.QrCode;
import de.ixralio.lead2.util.Validator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class SyncActivity extends BaseActivity {

	EditText url;
	Button sync;
	TextView deviceId;
	ProgressBar progressBar;
	TextView progressText;
	ImageView qrCode;
	/**
	 * These start with the Build values and are replaced by the DeviceName lookup in onCreate when
	 * its callback runs.
	 */
	private String manufacturer = Build.MANUFACTURER;
	private String model = Build.MODEL;
	private String deviceName = Build.DEVICE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);

		url = findViewById(R.id.url);
		sync = findViewById(R.id.sync);
		progressBar = findViewById(R.id.progress);
		progressText = findViewById(R.id.progress_text);
		qrCode = findViewById(R.id.qr_code);

		url.setText(settings.getUrl());

		DeviceName.init(this);
		// The lookup answers through a callback, which overwrites all three fields with the
		// manufacturer, market name and model it reports.
		DeviceName.with(getApplicationContext()).request((info, error) -> {
			manufacturer = info.manufacturer;
			deviceName = info.marketName;
			model = info.model;
		});
		if(manufacturer == null) {
			manufacturer = Build.MANUFACTURER;
		}

		// The device details and ID are packed into one JSON object, which is both logged and
		// encoded as the QR code shown on screen.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("manufacturer", manufacturer);
			jsonObject.put("name", deviceName);
			jsonObject.put("model", model);
			jsonObject.put("deviceId", LeadApp.getDeviceId(getApplicationContext()));
		} catch (Exception e) {
			//
		}

		Log.e(Config.LOG_TAG, jsonObject.toString());

		Bitmap qrCodeImage = QrCode.getQRCode(jsonObject.toString());

		// The QR image is shown only when encoding produced a bitmap; otherwise the view keeps its
		// layout visibility.
		if(qrCodeImage != null) {
			qrCode.setImageBitmap(qrCodeImage);
            qrCode.setVisibility(View.VISIBLE);
        }

		deviceId = findViewById(R.id.device_id);
		deviceId.setText(
			String.format(
				Locale.getDefault(),
				getString(R.string.device_id),
				LeadApp.getDeviceId(getApplicationContext())
			)
		);

		url.setText(settings.getUrl());

		// From Android 12 a disabled field can still get clicks, so tapping a locked URL field
		// reaches the listener below and asks for the password before unlocking it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			url.setAllowClickWhenDisabled(true);
		}
		url.setOnClickListener(v -> {
			if(!url.isEnabled()) {
				passwordDialog(this, getString(R.string.urlSmall), () -> {
					url.setEnabled(true);
				});
			}
		});

		sync.setOnClickListener(v -> {
			if (Validator.isUrlInvalid(url.getText())) {
				url.requestFocus();
				url.setError(getString(R.string.error_invalid_url));
			} else {
				if(!url.getText().toString().endsWith("/")) {
					String newUrl = url.getText().toString() + "/";
					url.setText(newUrl);
				}
				settings.setUrl(url.getText().toString());
				new SyncAsyncTask(this).execute();
			}
		});

		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if(getSupportActionBar() != null) {
			getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateActionBar();
		checkPermissions();
	}

	@Override
	protected void onPause() {
		super.onPause();

		settings.resetTime();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sync_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch(menuItem.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menuExit:
				exit();
				break;
			case R.id.menuInfo:
				about();
				break;
			case R.id.menuReset:
				reset();
				break;
			case R.id.menuScan:
				callBarcodeScanner();
				break;
			case R.id.menuSettings:
				// Settings open only after the password dialog succeeds; every menu item is
				// reported as handled.
				passwordDialog(
					this,
					getString(R.string.settings),
					() -> startActivity(new Intent(getApplicationContext(), SettingsActivity.class))
				);
				break;
		}
		return true;
	}

	/**
	 * Called from SyncAsyncTask.doInBackground, not the UI thread, which is why dialogs and
	 * progress updates are posted with runOnUiThread.
	 */
	public void save(SyncResponse syncResponse) {

		// With more than one event, a picker appears when the server names no event (ID 0) or one
		// other than the stored ID; nothing is saved yet.
		if((syncResponse.getEventId() == 0 || syncResponse.getEventId() != settings.getEventId()) && syncResponse.getCountEvents() > 1) {
			ArrayList<String> titleArray = new ArrayList<>();
			ArrayList<Runnable> clickArray = new ArrayList<>();

			for(int i = 0; i < syncResponse.getCountEvents(); i++) {
				Event event = syncResponse.getEvent(i);

				String liveInfo = getString(event.getCached() ? R.string.generated : R.string.live);
				// Events whose date is "live" (any case) get no date suffix; others show it in
				// brackets, e.g. "Live: Fair (2 days)".
				String dateInfo = event.getDate().equalsIgnoreCase("live") ? "" : " (" + event.getDate() + ")";
				titleArray.add(liveInfo + ": " + event.getName() + dateInfo);

				// Choosing an entry stores that event's ID and cached flag and syncs again, so the
				// next request sends them as eventId and cached.
				clickArray.add(() -> {
					settings.setEventId(event.getEid());
					settings.setCached(event.getCached());
					sync();
				});
			}

			ListDialog eventListDialog = new ListDialog(
				this,
				titleArray.toArray(new String[0]),
				clickArray.toArray(new Runnable[0])
			);

			runOnUiThread(eventListDialog::show);
			return;
		}

		// A stored event that differs from the server's stops the save before anything is deleted
		// and asks the user whether to wipe local data.
		if(settings.getEventId() != 0 && settings.getEventId() != syncResponse.getEventId()) {
			Log.e(Config.LOG_TAG, "Falsches Event");
			runOnUiThread(() -> {
				progressBar.setVisibility(View.GONE);
				progressText.setText("");
				progressText.setVisibility(View.GONE);

				showWrongEvent();
			});
			return;
		}

		// The old exhibitors, questions and options are removed before the new ones are saved, so
		// the tables hold only this response's records.
		Exhibitor.deleteAll(Exhibitor.class);
		Question.deleteAll(Question.class);
		Option.deleteAll(Option.class);

		try {
			// One progress scale covers all three lists; with 3 exhibitors, 2 questions and 1
			// option the maximum is 6.
			int numRecords = syncResponse.getCountExhibitors() + syncResponse.getCountQuestion() + syncResponse.getCountOption();

			if(numRecords > 0) {
				runOnUiThread(() -> {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setMax(numRecords);

					progressText.setVisibility(View.VISIBLE);
				});
			}

			for (int i = 0; i < syncResponse.getCountExhibitors(); i++) {
				syncResponse.getExhibitor(i).save();

				// The loop index is copied into an effectively final local so the posted lambda
				// can capture it.
				int pos = i;
				runOnUiThread(() -> {
					progressBar.setProgress(pos);
					progressText.setText(String.format(getString(R.string.num_records_overview_short), pos, numRecords));
				});
			}

			for (int i = 0; i < syncResponse.getCountQuestion(); i++) {
				syncResponse.getQuestion(i).save();

				int pos = i;
				runOnUiThread(() -> {
					// Questions continue after the exhibitors; in the 3/2/1 example the second
					// question (index 1) shows 3 + 1 = 4 of 6.
					progressBar.setProgress(syncResponse.getCountExhibitors() + pos);
					progressText.setText(String.format(
						getString(R.string.num_records_overview_short),
						syncResponse.getCountExhibitors() + pos,
						numRecords
					));
				});
			}

			for (int i = 0; i < syncResponse.getCountOption(); i++) {
				syncResponse.getOption(i).save();

				int pos = i;
				runOnUiThread(() -> {
					// Options follow exhibitors and questions, so the single option in that
					// example shows 3 + 2 + 0 = 5 of 6.
					progressBar.setProgress(syncResponse.getCountExhibitors() + syncResponse.getCountQuestion() + pos);
					progressText.setText(String.format(
						getString(R.string.num_records_overview_short),
						(syncResponse.getCountExhibitors() + syncResponse.getCountQuestion() + pos),
						numRecords
					));
				});
			}

			// Each UUID the server reports as received marks the matching local lead as
			// transferred; unknown UUIDs are skipped, and the lead is then deleted if the setting
			// asks for it.
			for (String transfered : syncResponse.getTransfered()) {
				Lead lead = Lead.getLeadByUuid(transfered);

				if (lead != null) {
					lead.setTransfered(true);
					lead.save();

					if (settings.getDeleteRecordAfterSync()) {
						lead.delete();
					}
				}
			}

		} catch (Exception e) {
			// An exception stops the remaining saves and goes on to the caller, which shows the
			// error, so the event settings below are not written and this screen stays.
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on success and failure alike, hiding the progress views and refreshing the lead
			// count in the subtitle.
			runOnUiThread(() -> {
				progressBar.setVisibility(View.GONE);
				progressText.setText("");
				progressText.setVisibility(View.GONE);

				updateActionBar();
			});
		}

		Log.e(Config.LOG_TAG, "Event-ID: " + syncResponse.getEventId());

		// The server's event becomes the stored one only after all records were saved.
		settings.setEventId(syncResponse.getEventId());
		settings.setEventTitle(syncResponse.getEventName());
		settings.setConfigured(true);

		// Without a stored exhibitor the user must log in next; otherwise scanning starts
		// directly. Either way this screen closes.
		if (settings.getExhibitorId() == 0) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else if (settings.getExhibitorId() != 0) {
			startActivity(new Intent(this, LeadScanActivity.class));
			finish();
		}
	}

	private void reset() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// Confirming deletes all exhibitors, questions, options and leads and clears the
		// exhibitor, event, debug and configured settings; the URL is kept.
		DialogInterface.OnClickListener dcl = (dialog, which) -> {
			switch (which) {
				// yes button clicked
				case DialogInterface.BUTTON_POSITIVE:
					Exhibitor.deleteAll(Exhibitor.class);
					Question.deleteAll(Question.class);
					Option.deleteAll(Option.class);
					Lead.deleteAll(Lead.class);
					settings.setExhibitorId(0);
					settings.setEventId(0);
					settings.setDebug(false);
					settings.setConfigured(false);

					updateActionBar();
					break;

				// no button clicked
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		};
		adb.setMessage(getText(R.string.menuReset) + "?").setTitle(R.string.app_name)
				.setPositiveButton(getText(android.R.string.yes), dcl).setNegativeButton(getText(android.R.string.no), dcl)
				.show();
	}

	private void showWrongEvent() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		// Confirming clears the exhibitor and event settings, deletes leads and exhibitors, and
		// syncs again, so the stored event ID of 0 no longer conflicts with the server's.
		DialogInterface.OnClickListener dcl = (dialog, which) -> {
			switch (which) {
				// yes button clicked
				case DialogInterface.BUTTON_POSITIVE:
					settings.setExhibitorName("");
					settings.setExhibitorId(0);
					settings.setEventTitle(null);
					settings.setEventId(0);
					settings.setCached(false);

					Lead.deleteAll(Lead.class);
					Exhibitor.deleteAll(Exhibitor.class);

					sync();
					break;

				// no button clicked
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		};

		int unsyncedLeads = 0;

		// Only leads of the current exhibitor are counted; a warning about untransferred leads is
		// added only when that count is above zero.
		List<Lead> leadList = Lead.getList(getApplicationContext(), settings.getExhibitorId());

		for(Lead lead : leadList) {
			if(!lead.getTransfered()) {
				unsyncedLeads++;
			}
		}

		String errorMessage = String.format(
			Locale.getDefault(),
			getString(R.string.wrong_event_title),
			settings.getEventTitle()
		);

		if(unsyncedLeads > 0) {
			errorMessage += "\n\n";
			errorMessage += String.format(
				Locale.getDefault(),
				getString(R.string.wrong_event_unsynced_leads),
				unsyncedLeads
			);
		}

		adb.setMessage(errorMessage).setTitle(R.string.app_name)
			.setPositiveButton(getText(R.string.wrong_event_delete_button), dcl)
			.setNegativeButton(getText(android.R.string.no), dcl);

		AlertDialog dialog = adb.create();
		dialog.show();

		// The buttons are looked up after show(), when they exist, to paint the destructive choice
		// red and bold.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	}

	/**
	 * Used by both dialogs to repeat the sync with the field's current URL, validating and
	 * normalising it as the sync button does.
	 */
	private void sync() {
		if (Validator.isUrlInvalid(url.getText())) {
			url.requestFocus();
			url.setError(getString(R.string.error_invalid_url));
		} else {
			if(!url.getText().toString().endsWith("/")) {
				String newUrl = url.getText().toString() + "/";
				url.setText(newUrl);
			}
			settings.setUrl(url.getText().toString());
			new SyncAsyncTask(this).execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// request code used for the camera permission in callBarcodeScanner()
		if (requestCode == 815) {
			// Only a camera grant restarts the scan; a denial shows a snackbar.
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				if (permission.equals(Manifest.permission.CAMERA)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						callBarcodeScanner();
					} else {
						showSnackbar(R.string.no_permission);
					}
				}
			}
		}
	}

	private void callBarcodeScanner() {
		// Without camera permission, a request is made with code 815 and the scan is restarted
		// from onRequestPermissionsResult once granted.
		if (checkPermissionCamera()) {
			IntentIntegrator intentIntegrator = new IntentIntegrator(this);
			intentIntegrator.setBeepEnabled(settings.getBeep());
			intentIntegrator.setDesiredBarcodeFormats("QR_CODE");
			intentIntegrator.setPrompt(getString(R.string.scan_config_code));
			intentIntegrator.setCaptureActivity(CaptureActivity.class);
			intentIntegrator.initiateScan();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns null for results that are not from the scanner, which are
		// ignored; a cancelled scan has null contents and is ignored too.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

		if (scanResult != null) {
			String qrCode = scanResult.getContents();
			if(qrCode == null) {
			    return;
			}

			// The config code must be a JSON object whose "u" value becomes the URL. That value is
			// stored only when a sync is started. Any other content counts as an invalid code.
			JsonObject jsonObject;
			try {
				// Non-JSON text throws JsonParseException and valid JSON that is not an object
				// throws IllegalStateException; both become an empty object, which lacks "u".
				jsonObject = JsonParser.parseString(qrCode).getAsJsonObject();
			} catch (JsonParseException | IllegalStateException e) {
				jsonObject = new JsonObject();
			}
			if(jsonObject.has("u")) {
				url.setText(jsonObject.get("u").getAsString());
			} else {
				showSnackbar(R.string.invalid_config_code);
			}
		}
	}

	private void updateActionBar() {
		try {
			// If counting leads fails, the subtitle is cleared instead of showing a count.
			long leads = Lead.count(Lead.class);
			if(getSupportActionBar() != null) {
				getSupportActionBar().setSubtitle(String.format(getString(R.string.num_leads), leads));
			}
		} catch (Exception e) {
			if(getSupportActionBar() != null) {
				getSupportActionBar().setSubtitle(null);
			}
		}
	}

	/**
	 * Static and holding only a weak reference, so a running task does not keep a closed activity
	 * alive.
	 */
	static private class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private final WeakReference<SyncActivity> activityReference;

		SyncAsyncTask(SyncActivity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// get a reference to the activity if it is still there
			SyncActivity activity = activityReference.get();
			if(activity == null) {
				return;
			}

			// The button stays disabled until onPostExecute, which prevents a second sync from
			// starting meanwhile.
			activity.sync.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {

			// get a reference to the activity if it is still there
			SyncActivity activity = activityReference.get();
			if(activity == null) {
				// Returning null tells onPostExecute to skip re-enabling the button; every other
				// path returns true.
				return null;
			}

			String responseStr = "";

			try {
				String newUrl = activity.settings.getUrl() + "lead2/";

				if (activity.settings.getDebug() || Debug.isDebugBuild(activity)) {
					Log.i(Config.LOG_TAG, newUrl);
				}

				OkHttpClient client = activity.getNewHttpClient();

				if (activity.settings.getDebug()) {
					Log.i(Config.LOG_TAG, "JSON: " + activity.getSyncData().toString());
				}

				List<File> photos = activity.getSyncDataPhotos(activity);
				List<File> signature = activity.getSyncDataSignature(activity);

				// Photos go as repeated "file[]" JPEG parts and signatures as "signature[]" PNG
				// parts, followed by plain fields for the lead data, device, app version, event ID
				// and the cached flag as 1 or 0.
				MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

				for (File file : photos) {
					builder.addFormDataPart(
						"file[]",
						file.getName(),
						RequestBody.create(file, MediaType.parse("image/jpg"))
					);
				}

				for(File file : signature) {
					builder.addFormDataPart(
						"signature[]",
						file.getName(),
						RequestBody.create(file, MediaType.parse("image/png"))
					);
				}

				builder.addFormDataPart("json", activity.getSyncData().toString());
				builder.addFormDataPart("token", "YOUR_API_TOKEN");
				builder.addFormDataPart("device", LeadApp.getDeviceId(activity));
				builder.addFormDataPart("getdata", "1");
				builder.addFormDataPart("version", LeadApp.getVersionCodeString(activity));
				builder.addFormDataPart("eventId", String.valueOf(activity.settings.getEventId()));
				builder.addFormDataPart("cached", String.valueOf(activity.settings.getCached() ? 1 : 0));

				RequestBody requestBody = builder.build();

				Request request = new Request.Builder()
						.url(newUrl)
						.post(requestBody)
						.build();

				// The call blocks this background thread until the server answers; the body is
				// read once into responseStr.
				okhttp3.Response response = client.newCall(request).execute();

				ResponseBody responseBody = response.body();
				if (responseBody != null) {
					responseStr = responseBody.string();
				}

				if (Debug.isUSBDebuggingEnabled(activity)) {
					Log.i(Config.LOG_TAG, "Response: " + responseStr);
				}
			} catch (Exception e) {
				if (e instanceof IllegalArgumentException) {
					activity.showSnackbar(R.string.connection_error);
				}
				e.printStackTrace();
			}

			Gson gson = new GsonBuilder().create();

			try {
				// An empty string makes Gson return null, so isSuccess() throws and the catch
				// shows a connection error. A response with success false shows the server's own
				// message.
				SyncResponse syncResponse = gson.fromJson(responseStr, SyncResponse.class);

				if(syncResponse.isSuccess()) {
					// save() may show a dialog or start another activity; exceptions it rethrows
					// land in the catch below.
					activity.save(syncResponse);
				} else {
					activity.showSnackbar(syncResponse.getMessage());
				}
			} catch(Exception e) {
				activity.showSnackbar(R.string.connection_error);
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result means the activity was gone when the background work began.
			if (result == null) {
				return;
			}

			// get a reference to the activity if it is still there
			SyncActivity activity = activityReference.get();
			if(activity == null) {
				return;
			}

			activity.sync.setEnabled(true);
		}
	}
}
