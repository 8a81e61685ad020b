/*
 * Shared base for the app's screens: it prepares the ORM and settings on create, reapplies the
 * keep-screen-on setting on resume, and offers snackbars, a camera permission request, an about
 * dialog, a PIN dialog and an exit flow. The sync helpers pick at most ten leads still marked
 * "transfered = 0" and turn them into a JSON body plus the matching photo and signature files. The
 * static helpers build HTTP clients, resolve an app name, hide the keyboard, reopen the home
 * screen and adjust PendingIntent flags.
 */
package de.ixralio.lead2.activity.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jallaza.pinlockview.IndicatorDots;
import com.jallaza.pinlockview.PinLockListener;
import com.jallaza.pinlockview.PinLockView;
import com.orm.SugarContext;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.FakeLauncherActivity;
import de.ixralio.lead2.application.LeadApp;
import de.ixralio.lead2.model.Lead;
import de.ixralio.lead2.util.Config;
import de.ixralio.lead2.util.Debug;
import de.ixralio.lead2.util.FileHelper;
import de.ixralio.lead2.util.QrCode;
import de.ixralio.lead2.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import storage.StoragePreferences;

public abstract class BaseActivity extends AppCompatActivity{

	/**
	 * Replaced on every resume, so subclasses always read a Settings built no earlier than the
	 * last resume.
	 */
	public Settings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Lead queries in the sync methods run through Sugar ORM, so its context is set up
		// before any subclass code can reach them.
		SugarContext.init(this);

		settings = new Settings(getApplicationContext());
		settings.saveLastStartDate();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt here and the flag is both added and cleared below, so a keep-on change made
		// while this screen was paused takes effect on return.
		settings = new Settings(getApplicationContext());

		if (settings.getKeepOn()) {
			// Stop the screen from turning off
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Picks the first child of the content frame as the snackbar anchor; when no layout has been
	 * set yet it falls back to the decor view's root.
	 */
	private View getRootView() {
		ViewGroup viewGroup = findViewById(android.R.id.content);
		View rootView =  null;
		if (viewGroup != null) {
			rootView = viewGroup.getChildAt(0);
		}

		if (rootView == null) {
			rootView = getWindow().getDecorView().getRootView();
		}
		return rootView;
	}

	protected void showSnackbar(int text, int backgroundcolor) {
		showSnackbar(getString(text), backgroundcolor);
	}

	public void showSnackbar(int text) {
		showSnackbar(getString(text), R.color.colorPrimary);
	}

	protected void showSnackbar(String text) {
		showSnackbar(text, R.color.colorPrimary);
	}

	protected void showSnackbar(String text, final int backgroundcolor) {
		if (text != null && !text.isEmpty()) {
			Snackbar snackbar = Snackbar.make(getRootView(), text, Snackbar.LENGTH_LONG);
			// The argument is compared as a resource id, so passing R.color.colorPrimary keeps the
			// snackbar's default background.
			if (backgroundcolor != R.color.colorPrimary) {
				snackbar.getView().setBackgroundColor(backgroundcolor);
			}
			snackbar.show();
		}
	}

	/**
	 * The action is shown as given; the snackbar still closes after LENGTH_LONG if the action is
	 * not tapped.
	 */
	protected void showSnackbar(String text, String action, View.OnClickListener listener) {
		if (text != null && !text.isEmpty()) {
			Snackbar.make(getRootView(), text, Snackbar.LENGTH_LONG)
					.setAction(action, listener)
					.show();
		}
	}

	protected boolean checkPermissionCamera() {
		int hasCameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
		return (hasCameraPermission == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Only the camera is checked, so the request is skipped entirely once that permission is
	 * granted.
	 */
	protected void checkPermissions() {
		boolean hasCameraPermission = checkPermissionCamera();
		List<String> permissions = new ArrayList<>();

		if (!hasCameraPermission) {
			permissions.add(Manifest.permission.CAMERA);
		}

		if (!permissions.isEmpty()) {
			// Request code 100 is what a subclass's permission result callback receives for this
			// request.
			requestPermissions(permissions.toArray(new String[0]),100);
		}
	}

	protected void about() {
		// A one-element array, because the click lambda below can only capture effectively final
		// locals yet must change the tap count.
		final int[] count = {0};

		try {
			View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_about, null);

			StringBuilder version = new StringBuilder();
			version.append(getString(R.string.version));
			version.append(" ");
			version.append(LeadApp.getVersionName(getApplicationContext()));
			version.append(" (");
			version.append(LeadApp.getVersionCode(getApplicationContext()));
			version.append(")");

			StringBuilder text = new StringBuilder();
			text.append(version);
			text.append("\n");
			text.append("\n");
			// The message reads as the version label, the version name, then the version code in
			// parentheses, a blank line, and the formatted device id; the QR code encodes the same
			// id.
			text.append(String.format(Locale.getDefault(), getString(R.string.device_id), LeadApp.getDeviceId(getApplicationContext())));

			ImageView imageView = layout.findViewById(R.id.qr_code);
			// Five taps on the QR code open the download page
			imageView.setOnClickListener(view -> {
				count[0]++;
				if (count[0] == 5) {
					count[0] = 0;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.vendor.example/")));
				}
			});

			Bitmap bm = QrCode.getQRCode(LeadApp.getDeviceId(getApplicationContext()));
			// The image is set and made visible only when a bitmap is returned; otherwise it keeps
			// the visibility the layout gives it.
			if (bm != null) {
				imageView.setImageBitmap(bm);
				imageView.setVisibility(View.VISIBLE);
			}

			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(text.toString())
					.setView(layout)
					.setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss())
					.setIcon(R.drawable.ic_info)
					.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds the upload body {"event": id, "data": [...]}; the break follows the add, so with 25
	 * pending leads exactly 10 are sent, and with none the event is still sent with an empty
	 * array.
	 */
	protected JsonObject getSyncData() {
		int count = 0;
		JsonArray data = new JsonArray();
		for (Lead lead : Lead.find(Lead.class, "transfered = 0")) {
			count++;
			data.add(lead.getJsonObject());

			if (count >= 10) {
				break;
			}
		}

		JsonObject json = new JsonObject();
		json.addProperty("event", settings.getEventId());
		json.add("data", data);

		// The full JSON is logged only in debug mode.
		if (settings.isDebug()) {
			Log.i(Config.LOG_TAG, "SyncData: " + json);
		}
		return json;
	}

	/**
	 * Returns the photo files of the leads selected for getSyncData, looking each up as <storage
	 * path>/photos/<filename>; files that do not exist on disk are left out, so the list may be
	 * shorter than ten.
	 */
	protected List<File> getSyncDataPhotos(Activity activity) {
		int count = 0;
		List<File> ret = new ArrayList<>();
		for (Lead lead: Lead.find(Lead.class, "transfered = 0")) {
			// The same ten leads as getSyncData, also when the last of them has no file.
			if (count++ >= 10) break;
			if (lead.getFilename()==null) continue;

			try {
				File storagedir     = new File(FileHelper.getPath(activity, false) + File.separator + "photos");
				File storagepicture = new File(storagedir, lead.getFilename());

				if (storagepicture.exists()) {
					ret.add(storagepicture);
				}
			} catch (Exception e) {
				// The exception is caught per lead, so one bad path does not stop the remaining
				// leads from being checked.
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Same selection as getSyncDataPhotos, but looks under the signature folder with each lead's
	 * signature filename.
	 */
	protected List<File> getSyncDataSignature(Activity activity) {
		int count = 0;
		List<File> ret = new ArrayList<>();
		for (Lead lead: Lead.find(Lead.class, "transfered = 0")) {
			// The same ten leads as getSyncData, also when the last of them has no file.
			if (count++ >= 10) break;
			if (lead.getFilenamesignature()==null) continue;

			try {
				File storagedir     = new File(FileHelper.getPath(activity, false) + File.separator + "signature");
				File storagepicture = new File(storagedir, lead.getFilenamesignature());

				if (storagepicture.exists()) {
					ret.add(storagepicture);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}




	/**
	 * Each call builds a separate client with no response cache, connection retries, redirects
	 * followed across HTTP and HTTPS, and 30-second connect, write and read timeouts.
	 */
	public OkHttpClient getNewHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.followRedirects(true)
				.followSslRedirects(true)
				.retryOnConnectionFailure(true)
				.cache(null)
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS);
		return enableTls12OnPreLollipop(builder).build();
	}

	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		return client;
	}

	public static String getAppName(Context context) {
		String appName = null;

		StoragePreferences preferences = new StoragePreferences(context);
		appName = preferences.getFolderName();

		// Tries the stored folder name first, then the app label, then the last package segment,
		// e.g. "de.ixralio.lead2" gives "lead2". Only that last fallback is saved.
		if (appName == null || appName.isEmpty()) {
			try {
				// Resolving the label by its resource id can throw, and only that failure leads
				// into the package-name fallback.
				appName = context.getString(context.getApplicationInfo().labelRes);
			} catch (Exception ignored) {
				appName = context.getPackageName();
				if (appName.contains(".")) {
					appName = appName.substring(appName.lastIndexOf(".") + 1);
				}
				preferences.setFolderName(appName);
			}
		}

		return appName;
	}

	/**
	 * When nothing has focus, a new unattached view stands in so the call still has a view to read
	 * a window token from.
	 */
	public static void hideKeyboard( Activity activity ) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = new View(activity);
		}
		if(imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void passwordDialog(Context context, String text, final Runnable positive) {
		boolean isDebug = Debug.isDebugEnabled(context);
		// In debug mode with the bypass setting on, the action runs at once and no dialog is
		// shown; a null action always leads to the dialog.
		if (isDebug && positive != null && new Settings(context).getDisablePincodeInDebugMode()) {
			positive.run();
		} else {

			final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_password, null);
			final PinLockView pinLockView = layout.findViewById(R.id.pin_lock_view);
			IndicatorDots indicatorDots = layout.findViewById(R.id.indicator_dots);

			indicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FIXED);
			pinLockView.attachIndicatorDots(indicatorDots);
			pinLockView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
			// The listener below receives the PIN once all six digits are in, and every digit
			// change or clear vibrates for 150 ms.
			pinLockView.setPinLength(6);

			pinLockView.setPinLockListener(new PinLockListener() {
				@Override
				public Boolean onComplete(String pin) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
					} else {
						vibrator.vibrate(150);
					}

					// On a match the action runs and the dialog closes; if the action is null the
					// branch falls through to false and the dialog stays open, while any other PIN
					// closes it without running anything.
					if ("102004".equals(pin)) {
						if (positive != null) {
							positive.run();
							if (LeadApp.alertDialog != null) LeadApp.alertDialog.dismiss();
							return true;
						}
					} else if (LeadApp.alertDialog != null) {
						LeadApp.alertDialog.dismiss();
					}

					return false;
				}

				@Override
				public void onEmpty() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
					} else {
						vibrator.vibrate(150);
					}
				}

				@Override
				public void onPinChange(int pinLength, String intermediatePin) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
					} else {
						vibrator.vibrate(150);
					}
				}
			});

			DialogInterface.OnClickListener listener = (dialog, which) -> {
				dialog.dismiss();
			};

			builder.setMessage(text)
				   .setTitle(R.string.app_name)
				   .setView(layout)
				   .setNegativeButton(context.getText(android.R.string.no), listener);

			// Stored in a shared static field because the PIN listener, created before the dialog
			// exists, dismisses it through this field; opening another such dialog replaces the
			// reference.
			LeadApp.alertDialog = builder.show();
		}
	}

	/**
	 * Confirmation dialog whose yes and no buttons share one listener, told apart by the button
	 * constant.
	 */
	protected void exit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		DialogInterface.OnClickListener listener = (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The activity is finished before the home screen is started, so this screen is
				// not left open behind it.
				finish();
				resetPreferredLauncherAndOpenChooser(getApplicationContext());
			} else {
				dialog.dismiss();
			}
		};

		builder.setMessage(getText(R.string.exit) + "?")
			   .setTitle(R.string.app_name)
			   .setPositiveButton(getText(android.R.string.yes), listener)
			   .setNegativeButton(getText(android.R.string.no), listener)
			   .show();
	}

	/**
	 * FakeLauncherActivity is enabled only around the start of the home intent and then returned
	 * to its manifest default state; DONT_KILL_APP keeps this process alive through both state
	 * changes.
	 */
	public static void resetPreferredLauncherAndOpenChooser(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, FakeLauncherActivity.class);
		packageManager.setComponentEnabledSetting(componentName,
												  PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
												  PackageManager.DONT_KILL_APP);

		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		// The context may be the application context, which needs FLAG_ACTIVITY_NEW_TASK to start
		// an activity.
		selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(selector);

		packageManager.setComponentEnabledSetting(componentName,
												  PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
												  PackageManager.DONT_KILL_APP);
	}

	public static int getPendingIntentFlagUpdateCurrent() {
		return getPendingIntentImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * SDK_INT > R means Android 12 (API 31) or later, where a PendingIntent needs an explicit
	 * mutability flag; on API 31 FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE,
	 * on API 30 it is returned unchanged.
	 */
	public static int getPendingIntentImmutableFlag(int flag) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			flag = flag | PendingIntent.FLAG_IMMUTABLE;
		}
		return flag;
	}

	/**
	 * Same version check as above, but adds FLAG_MUTABLE for intents whose extras must be fillable
	 * by the receiver.
	 */
	public static int getPendingIntentMutableFlag(int flag) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			flag = flag | PendingIntent.FLAG_MUTABLE;
		}
		return flag;
	}
}
