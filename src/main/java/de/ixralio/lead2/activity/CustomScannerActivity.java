/*
 * Runs a zxing scan with CaptureManager on a DecoratedBarcodeView and adds a torch toggle button.
 * onCreate wires the torch listener and the button, starts decoding from the launching intent, and
 * may switch the torch on. The lifecycle, state-saving and permission callbacks are all forwarded
 * to CaptureManager, which needs them to drive the camera and deliver the result.
 */
package de.ixralio.lead2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import de.ixralio.lead2.R;
import de.ixralio.lead2.util.Settings;

/**
 * zxing capture screen with a button that switches the torch. IntentIntegrator starts it in place
 * of CaptureActivity when the scanview flash setting is on, and CaptureManager returns the result
 * the same way. With the flash-always-on setting the torch is on from the start.
 */
public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private Button switchFlashlightButton;
    /**
     * Set only by the torch callbacks, so the button toggles from the torch's reported state.
     */
    private boolean torchOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);

        barcodeScannerView = findViewById(R.id.barcode_scanner);
        // Registered before any setTorchOn call, so the button text follows the very first switch,
        // including the always-on one below.
        barcodeScannerView.setTorchListener(this);

        switchFlashlightButton = findViewById(R.id.switch_flashlight);
        switchFlashlightButton.setOnClickListener(v -> {
            if (torchOn) {
                barcodeScannerView.setTorchOff();
            } else {
                barcodeScannerView.setTorchOn();
            }
        });

        capture = new CaptureManager(this, barcodeScannerView);
        // Reads the scan options from the intent and restores state on recreation; decode then
        // begins scanning.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        // This runs after decode has started, and the torch callbacks then relabel the button.
        if (new Settings(getApplicationContext()).getScanviewFlashAlwaysOn()) {
            barcodeScannerView.setTorchOn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
        // The label names the action the next tap will take.
        switchFlashlightButton.setText(R.string.turn_off_flashlight);
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
        switchFlashlightButton.setText(R.string.turn_on_flashlight);
    }
}
