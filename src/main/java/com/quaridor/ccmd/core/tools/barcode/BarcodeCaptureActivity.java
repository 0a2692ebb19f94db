package com.quaridor.ccmd.core.tools.barcode;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaridor.ccmd.core.tools.barcode.camera.CameraSourcePreview;
import com.quaridor.suteyoil.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import camera.CameraSource;

/**
 * Activity that scans a barcode with the camera and returns it as the result.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTrackerHost.BarcodeDetectedListener {

    private static final String TAG="Barcode-reader";

    // request code for the camera permission
    private static final int RC_HANDLE_CAMERA_PERMISSION = 2;

    private CameraSource cameraSource;

    private CameraSourcePreview preview;
    private View whiteOverlay;
    private View flashToggleButton;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.barcode_capture);
        preview = findViewById(R.id.preview);
        whiteOverlay=findViewById(R.id.white_overlay) ;
        flashToggleButton=(findViewById(R.id.flash_toggle_button));
         flashToggleButton.setOnClickListener(flashToggleListener);

        // Check for the camera permission before accessing the camera. If the
        // permission is not granted yet, request permission.
        boolean rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
               == PackageManager.PERMISSION_GRANTED;
        // With permission already granted the source is only built here; onResume, which follows
        // onCreate, starts it. Otherwise cameraSource stays null until the permission result.
        if (rc) {
            startCameraSource(true,false);
        } else {
            requestCameraPermission();
        }
    }

    View.OnClickListener flashToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only FLASH_MODE_OFF and FLASH_MODE_TORCH are swapped; any other flash mode is left
            // as it is, and taps before the source exists do nothing.
            if (cameraSource != null) {
                if(cameraSource.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF))
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                else if (cameraSource.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH))
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }
    };

    /**
     * Requests the camera permission.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]
                {Manifest.permission.CAMERA};

        ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERMISSION);
       }

    /**
     * Creates the camera source with a barcode detector attached.
     */
        private void startCameraSource(boolean autoFocus, boolean useFlash) {

        // A barcode detector is created; a multi-processor receives the detection
        // results and uses the factory to create a tracker for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // A non-operational detector is only logged; the camera source is still built.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver returns the current sticky low-storage
            // broadcast, or null when none is active.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Log.w(TAG, "Barcode detector dependencies cannot be downloaded due to low device storage");
            }
        }

        CameraSource.Builder cameraBuilder =
                      new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                    .setFacing(0)
                    .setRequestedPreviewSize(600, 500);

        // A false flag passes null instead of a focus or flash mode constant.
        cameraSource = cameraBuilder.setRequestedFps(30.0f).setFocusMode(
                autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null).setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Other request codes are not handled here and go to the superclass.
        if (requestCode != RC_HANDLE_CAMERA_PERMISSION) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, as from a cancelled request, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            startCameraSource(true,false);
            // onCreate skipped building the source without permission, so it was built just above
            // before this start.
            startCamera();
           return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Dismissing the dialog finishes the activity without setting a result.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder =new AlertDialog.Builder(this);

           builder.setTitle("Application").setMessage("Please grant Camera permission from App Settings to use scan feature.")
                    .setPositiveButton("ok", listener)
                    .show();
     }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate; with no camera source only the
        // Play services check happens.
        startCamera();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    /**
     * Returns the detected barcode to the caller and closes the activity.
     *
     * @param barcode The barcode content that was detected.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        Intent data =new Intent();
            data.putExtra("Barcode", barcode);
        // Callers read the barcode from the "Barcode" extra with result code
        // CommonStatusCodes.SUCCESS; finish is requested on the first detection.
        setResult(CommonStatusCodes.SUCCESS, data);
            finish();
    }

    private void startCamera() {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // Missing Play services only shows the error dialog; the preview start below still runs.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (cameraSource != null) {
            try {
                preview.setCameraSource(cameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a failed start, the source is released and dropped; it is rebuilt only
                // through onCreate or a granted permission result, so later resumes start nothing.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }
}
