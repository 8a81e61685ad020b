/*
 * Signs an exhibitor in by turning a scanned or entered code into a PIN check. Codes come from the
 * ZXing barcode scanner (onActivityResult), NFC tags via foreground dispatch (onNewIntent), manual
 * entry in CodeActivity, the debug menu or an exhibitor passed in the launching intent, and every
 * path ends in scanCode. scanCode gives feedback, normalises the code through Barcode and starts
 * ScanCodeAsyncTask, which looks the exhibitor up off the main thread and then swaps the start
 * screen for a PIN pad. The login flag and pinFailCount are shared by scanCode, clear,
 * onBackPressed and the PIN listener, and clear undoes what onPostExecute shows.
 */
package de.ixralio.lead2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaredrummler.android.device.DeviceName;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.jallaza.pinlockview.IndicatorDots;
import com.jallaza.pinlockview.PinLockListener;
import com.jallaza.pinlockview.PinLockView;

import de.ixralio.lead2.R;
import de.ixralio.lead2.activity.base.BaseActivity;
import de.ixralio.lead2.application.LeadApp;
import de.ixralio.lead2.model.Exhibitor;
import de.ixralio.lead2.util.Barcode;
import de.ixralio.lead2.util.Config;
import de.ixralio.lead2.util.Debug;
import de.ixralio.lead2.util.NfcUtils;
import de.ixralio.lead2.util.QrCode;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Counts taps on the logo; on the eleventh tap it reads 10, goes back to 0 and opens manual
     * code entry.
     */
    private int logoTapCount = 0;
    /**
     * These three start from Build values and are overwritten by the DeviceName callback; the
     * device QR code is built from whatever they hold when onCreate reaches it.
     */
    private String manufacturer = Build.MANUFACTURER;
    private String model = Build.MODEL;
    private String deviceName = Build.DEVICE;
    private ImageView intro;
    private Button exhibitorSelect;
    private TextView introText;
    private TextView exhibitorName;
    private TextView eventName;
    private TextInputLayout labelName;
    private EditText name;
    private Button buttonLogin;
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;
    private Vibrator vibrator;
    /**
     * NFC foreground dispatch filters and tech lists built once in onCreate and reused on every
     * onResume.
     */
    private IntentFilter mFilters[];
    private String[][] mTechLists;
    /**
     * True from the moment a non-empty code is accepted by scanCode until clear or a correct PIN;
     * in debug mode it makes Back return to the start screen instead of leaving.
     */
    private boolean login;
    private PinLockView pinLockView;
    private IndicatorDots indicatorDots;
    /**
     * Wrong PINs for the current code; reset by every new scan and by clear, and the third failure
     * finishes the activity.
     */
    private int pinFailCount;
    /**
     * Set in onResume and read by the PIN listener on success, so it is only filled in once the
     * activity has resumed.
     */
    private LeadApp leadApp;
    ImageView qrCode;
    TextView deviceId;
    LinearLayout qrCodeWrapper;

    // Register the ActivityResultLauncher
    ActivityResultLauncher<Intent> enterCodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.hasExtra(CodeActivity.CODE)) {
                String code = data.getStringExtra(CodeActivity.CODE);
                if (code != null) {
                    scanCode(code);
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        intro = findViewById(R.id.intro);
        // Tapping the logo repeatedly opens manual code entry
        intro.setOnClickListener(v -> {
            if (logoTapCount == 10) {
                logoTapCount = 0;
                Intent myIntent = new Intent(LoginActivity.this, CodeActivity.class);
                enterCodeLauncher.launch(myIntent);
            } else {
                logoTapCount++;
            }
        });
        introText = findViewById(R.id.intro_text);
        exhibitorName = findViewById(R.id.exhibitor_name);
        exhibitorSelect = findViewById(R.id.exhibitor_select);
        exhibitorSelect.setOnClickListener(v -> callBarcodeScanner());
        indicatorDots = findViewById(R.id.indicator_dots);
        indicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FIXED);
        pinLockView = findViewById(R.id.pin_lock_view);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        pinLockView.setPinLength(4);
        name = findViewById(R.id.name);
        labelName = findViewById(R.id.label_name);
        eventName = findViewById(R.id.event_name);
        // SINGLE_TOP makes a tag intent delivered through this PendingIntent reach onNewIntent of
        // the running instance rather than stacking a new copy.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), getPendingIntentMutableFlag(0));
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Pre-fills the name field with the name saved at the last successful login.
        String exhibitorName = settings.getExhibitorName();

        if (exhibitorName != null)
            name.setText(exhibitorName);

        buttonLogin = findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(v -> callBarcodeScanner());

        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        // addDataType can throw MalformedMimeTypeException; the wildcard makes the filter match
        // NDEF tags of any MIME type.
        try {
            filter.addDataType("*/*");
        } catch (Exception e) {
            // ignore
        }

        mFilters = new IntentFilter[]{filter};
        // Each inner array is one alternative, so a tag that supports any single one of these
        // technologies is dispatched to this activity.
        mTechLists = new String[][]{new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}, new String[]{NfcV.class.getName()}, new String[]{NfcF.class.getName()}, new String[]{MifareClassic.class.getName()}};
        Intent intent = getIntent();

        // A launch that carries an exhibitor goes straight to the PIN pad for that exhibitor; if
        // the parcel is null, the stored exhibitor id (when above 0) is used instead.
        if (intent != null && intent.hasExtra(Exhibitor.EXTRA_EXHIBITOR)) {

            Exhibitor exhibitor = intent.getParcelableExtra(Exhibitor.EXTRA_EXHIBITOR);

            if (exhibitor == null && settings.getExhibitorId() > 0)
                exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());

            if (exhibitor != null)
                scanCode(exhibitor.getXbc(), false);
        }

        qrCode = findViewById(R.id.qr_code);
        DeviceName.init(this);
        DeviceName.with(this.getApplicationContext()).request((info, error) -> {
            manufacturer = info.manufacturer;
            model = info.model;
            deviceName = info.marketName;
        });

        // Keeps the QR payload's manufacturer non-null if the lookup supplied a null one.
        if (manufacturer == null) manufacturer = Build.MANUFACTURER;

        qrCodeWrapper = findViewById(R.id.qr_code_wrapper);
        // Device details are packed as JSON and shown as a QR code; a put failure is only printed,
        // leaving the remaining keys out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("model", model);
            jsonObject.put("name", deviceName);
            jsonObject.put("deviceId", LeadApp.getDeviceId(getApplicationContext()));
            jsonObject.put("version", LeadApp.getVersionName(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e(Config.LOG_TAG, jsonObject.toString());

        Bitmap bitmap = QrCode.getQRCode(jsonObject.toString());

        // The QR view is only made visible and given its long-press handler when a bitmap could be
        // generated.
        if (bitmap != null) {
            qrCode.setImageBitmap(bitmap);
            qrCode.setVisibility(View.VISIBLE);
            qrCode.setOnLongClickListener(v -> {
                // Long press shows two snackbars, the app name and then the device's market name.
                showSnackbar(R.string.app_name, R.color.colorPrimary);
                showSnackbar(deviceName, R.color.colorPrimary);
                return true;
            });
        }

        deviceId = findViewById(R.id.device_id);
        // Inserts the device id into the device_id format string using the default locale.
        deviceId.setText(String.format(Locale.getDefault(), getString(R.string.device_id), LeadApp.getDeviceId(getApplicationContext())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        leadApp = (LeadApp) getApplication();

        // Foreground dispatch is enabled here and disabled in onPause, because dispatch is only
        // allowed while the activity is in the foreground; devices without NFC skip both.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, mTechLists);

        if (eventName != null) {
            if (settings.getEventTitle() != null)
                eventName.setText(settings.getEventTitle());

            boolean debug = Debug.isUSBDebuggingEnabled(getApplicationContext());
            // Red text signals that USB debugging is on and makes the title a shortcut to
            // developer settings; otherwise it is grey and the click listener is removed.
            eventName.setTextColor(debug ? Color.RED : 0xFF757575);
            eventName.setOnClickListener(debug ? v -> startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) : null);
        }

        // Rebuilds the menu so the debug and logout items follow the settings as they are now.
        invalidateOptionsMenu();
        checkPermissions();
        if (!settings.isNotConfigured()) setTitle(R.string.login);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);

        // Scan and debug login are offered only in debug mode, logout only while an exhibitor id
        // above 0 is stored.
        if (settings.isDebug()) {
            menu.findItem(R.id.menuScan).setVisible(true);
            menu.findItem(R.id.menuDebug).setVisible(true);
        }

        if (settings.getExhibitorId() > 0)
            menu.findItem(R.id.menuLogout).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, recognised or not, is reported as handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow, enabled once the PIN pad is shown, goes through onBackPressed
                // and so follows its debug-mode rule.
                onBackPressed();
                break;
            case R.id.menuSync:
                LeadApp app = (LeadApp) getApplication();
                app.menuSync();
                break;
            case R.id.menuExit:
                exit();
                break;
            case R.id.menuScan:
                callBarcodeScanner();
                break;
            case R.id.menuLogout:
                logout();
                break;
            case R.id.menuDebug:
                // Debug login uses the exhibitor's getGbc value, not getXbc, and goes through the
                // normal scanCode path.
                Exhibitor exhibitor = Exhibitor.getDebugExhibitor();

                if (exhibitor != null)
                    scanCode(exhibitor.getGbc());
                break;
            case R.id.menuSettings:
                // Settings open only after passwordDialog succeeds with its callback.
                passwordDialog(this, getString(R.string.settings), () -> {
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                });
                break;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 815 is the request code used by callBarcodeScanner; once the camera is granted the scan
        // is retried at once.
        if (requestCode == 815) {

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

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Tag id bytes become hex, reversed per the general setting; the ISO 14443 and 15693
            // settings force reversed order for those tag types.
            String tagId = myTag != null ? NfcUtils.bin2hex(settings.getReverse(), myTag.getId()) : "";

            if (settings.getReverseIso14443() && NfcUtils.isIso14443(myTag))
                tagId = NfcUtils.bin2hex(true, myTag.getId());
            else if (settings.getReverseIso15693() && NfcUtils.isIso15693(myTag))
                tagId = NfcUtils.bin2hex(true, myTag.getId());

            scanCode(tagId);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that are not from a scan; a cancelled scan
        // gives null contents, which scanCode ignores.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null)
            scanCode(scanResult.getContents());
    }

    @Override
    public void onBackPressed() {
        // Only in debug mode does Back from the PIN pad return to the start screen; otherwise it
        // always leaves the activity.
        if (settings.getDebug()) {
            if (login)
                clear();
            else
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private void callBarcodeScanner() {

        // Without the camera permission, the scan is started later from
        // onRequestPermissionsResult.
        if (checkPermissionCamera()) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setBeepEnabled(settings.getBeep());
            integrator.setPrompt(getString(R.string.menuScan));

            // The flash setting chooses CustomScannerActivity over the library's default capture
            // screen.
            if (settings.getScanviewFlash())
                integrator.setCaptureActivity(CustomScannerActivity.class);
            else
                integrator.setCaptureActivity(CaptureActivity.class);

            integrator.initiateScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
        }

    }

    private void logout() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Both buttons share this listener; only the positive button clears the stored exhibitor
        // id to 0, which also hides logout on the next menu rebuild.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                settings.setExhibitorId(0);
                exhibitorSelect.setText(R.string.login);
            }
        };

        alertDialog
                .setMessage(getText(R.string.menuLogout) + "?")
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), listener)
                .setNegativeButton(getText(android.R.string.no), listener)
                .show();
    }

    private void scanCode(String _code) {
        scanCode(_code, true);
    }

    private void scanCode(String _code, boolean playSound) {

        // Null or blank input returns before any state changes, so login and pinFailCount stay
        // untouched.
        if (_code == null)
            return;

        String code = _code.trim();

        if (code.isEmpty())
            return;

        // The flag is set before the lookup, so it stays true even when no exhibitor matches the
        // code.
        login = true;
        pinFailCount = 0;

        if (playSound && settings.getToast())
            Toast.makeText(getApplicationContext(), code, Toast.LENGTH_LONG).show();

        if (playSound && settings.getVibrate()) {
            // One-shot effects need API 26 (O); older devices use the deprecated duration
            // overload, both for 150 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(150);
        }

        Barcode barcode = new Barcode(code);
        // The lookup uses the code as normalised by Barcode, not the raw trimmed text.
        code = barcode.barcode;
        new ScanCodeAsyncTask(this, code).execute();
    }

    /**
     * Restores the start screen, reversing every visibility change made in onPostExecute, and
     * clears the failure count.
     */
    private void clear() {
        login = false;
        pinFailCount = 0;
        eventName.setVisibility(View.VISIBLE);
        intro.setVisibility(View.VISIBLE);
        introText.setVisibility(View.VISIBLE);
        buttonLogin.setVisibility(View.VISIBLE);
        name.setVisibility(View.GONE);
        labelName.setVisibility(View.GONE);
        exhibitorName.setVisibility(View.GONE);
        exhibitorName.setText(null);
        pinLockView.setVisibility(View.GONE);
        indicatorDots.setVisibility(View.GONE);
        qrCodeWrapper.setVisibility(View.VISIBLE);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (getSupportActionBar() != null)
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
    }

    /**
     * Holds the activity only weakly, so a lookup still running does not keep a closed activity
     * alive.
     */
    private static class ScanCodeAsyncTask extends AsyncTask<Void, Void, Exhibitor> {
        private final WeakReference<LoginActivity> activityReference;
        private final String code;

        ScanCodeAsyncTask(LoginActivity context, String _code) {
            activityReference = new WeakReference<>(context);
            code = _code;
        }

        @Override
        protected Exhibitor doInBackground(Void... params) {

            // Skips the lookup when the activity is already gone.
            if (activityReference.get() == null)
                return null;

            return Exhibitor.getExhibitorByCode(code);
        }

        @Override
        protected void onPostExecute(Exhibitor exhibitor) {
            LoginActivity loginActivity = activityReference.get();

            // An unknown code leaves the screen as it was, with no message.
            if (loginActivity == null || exhibitor == null) return;

            loginActivity.exhibitorSelect.setText(exhibitor.getName());
            loginActivity.exhibitorName.setText(exhibitor.getName());
            loginActivity.exhibitorName.setVisibility(View.VISIBLE);
            loginActivity.buttonLogin.setVisibility(View.GONE);
            loginActivity.intro.setVisibility(View.GONE);
            loginActivity.eventName.setVisibility(View.GONE);
            loginActivity.introText.setVisibility(View.GONE);
            loginActivity.qrCodeWrapper.setVisibility(View.GONE);
            loginActivity.labelName.setVisibility(View.VISIBLE);
            loginActivity.name.setVisibility(View.VISIBLE);
            loginActivity.pinLockView.setVisibility(View.VISIBLE);
            loginActivity.indicatorDots.setVisibility(View.VISIBLE);

            // Every key press, clear-to-empty and full PIN vibrates for 150 ms regardless of the
            // vibrate setting.
            loginActivity.pinLockView.setPinLockListener(new PinLockListener() {
                @Override
                public Boolean onComplete(String pin) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        loginActivity.vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                    else
                        loginActivity.vibrator.vibrate(150);

                    // A null exhibitor PIN never matches. On success the exhibitor id and the
                    // trimmed name field are stored and LeadScanActivity is started in a new task.
                    if (exhibitor.getPin() != null && exhibitor.getPin().equals(pin)) {
                        loginActivity.login = false;
                        loginActivity.leadApp.loggedIn = true;
                        loginActivity.settings.setExhibitorId(exhibitor.getEid());
                        loginActivity.settings.setExhibitorName(loginActivity.name.getText().toString().trim());
                        loginActivity.finish();
                        loginActivity.settings.resetTime();
                        loginActivity.startActivity(new Intent(loginActivity, LeadScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return true;
                    } else {
                        // A wrong PIN clears the pad; the third wrong PIN in a row closes the
                        // activity.
                        loginActivity.pinFailCount++;
                        loginActivity.pinLockView.resetPinLockView();

                        if (loginActivity.pinFailCount > 2) {
                            loginActivity.finish();
                        }
                    }

                    return false;
                }

                @Override
                public void onEmpty() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        loginActivity.vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                    else
                        loginActivity.vibrator.vibrate(150);
                }

                @Override
                public void onPinChange(int pinLength, String intermediatePin) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        loginActivity.vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                    else
                        loginActivity.vibrator.vibrate(150);
                }
            });

            // The up arrow gives a way back to the start screen through onOptionsItemSelected.
            if (loginActivity.getSupportActionBar() != null)
                loginActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (loginActivity.getSupportActionBar() != null)
                loginActivity.getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
        }
    }
}
