/*
 * Hosts a BarcodeReaderFragment set up from launch-intent extras, registers itself as the
 * fragment's listener, and relays scan events to a ScanQRFragment taken from GlobalDataManager. A
 * single scan pauses scanning, sets an OK result carrying the barcode and its raw value, and
 * finishes. A multiple scan also finishes but sets no result. Errors, bitmap scans and
 * camera-permission denial are only forwarded. Start it with getLaunchIntent so the extra keys
 * match.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.scanqr;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.scanner.BarcodeReaderFragment;

import java.util.List;

public class BarcodeReaderActivity extends AppCompatActivity implements BarcodeReaderFragment.BarcodeReaderListener {

    private BarcodeReaderFragment mBarcodeReaderFragment;
    private static final String KEY_AUTO_FOCUS = "key_auto_focus";
    private static final String KEY_USE_FLASH = "key_use_flash";
    /**
     * Keys for reading the result intent that onScanned builds.
     */
    public static String KEY_CAPTURED_BARCODE = "key_captured_barcode";
    public static String KEY_CAPTURED_RAW_BARCODE = "key_captured_raw_barcode";
    /**
     * These defaults match the getBooleanExtra defaults, so missing extras leave autofocus on and
     * flash off.
     */
    private boolean autoFocus = true;
    private boolean useFlash = false;
    private ScanQRFragment scanQRFragment;

    private static final String TAG_NAME = "BarcodeReaderActivity=>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_reader);
        Intent intent = getIntent();
        if (intent != null) {
            autoFocus = intent.getBooleanExtra(KEY_AUTO_FOCUS, true);
            useFlash = intent.getBooleanExtra(KEY_USE_FLASH, false);
        }
        mBarcodeReaderFragment = attachBarcodeReaderFragment();
        // The cast throws if the stored temp fragment is another type. A null stays null, and
        // every callback checks for it.
        scanQRFragment = (ScanQRFragment) GlobalDataManager.getInstance().getTempFragment();
    }

    private BarcodeReaderFragment attachBarcodeReaderFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        BarcodeReaderFragment fragment = BarcodeReaderFragment.newInstance(autoFocus, useFlash);
        // The listener is set before the commit so the fragment's callbacks reach this activity
        // from the start.
        fragment.setListener(this);
        fragmentTransaction.replace(R.id.fm_scanner_container, fragment);
        // Allowing state loss lets the commit run even after state is saved, though the change may
        // then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
        return fragment;
    }

    public static Intent getLaunchIntent(Context context, boolean autoFocus, boolean useFlash) {
        Intent intent = new Intent(context, BarcodeReaderActivity.class);
        intent.putExtra(KEY_AUTO_FOCUS, autoFocus);
        intent.putExtra(KEY_USE_FLASH, useFlash);
        return intent;
    }

    @Override
    public void onScanned(Barcode barcode) {
        // Pausing stops further detections from arriving while the activity finishes.
        if( mBarcodeReaderFragment != null )
            mBarcodeReaderFragment.pauseScanning();
        // With a null barcode no result is set, so the caller sees the default canceled result.
        if( barcode != null ) {
            Intent dataIntent = new Intent();
            dataIntent.putExtra(KEY_CAPTURED_BARCODE, barcode);
            dataIntent.putExtra(KEY_CAPTURED_RAW_BARCODE, barcode.rawValue);
            setResult(Activity.RESULT_OK, dataIntent);
        }
        Log.e(TAG_NAME, "onScanned: " + (barcode != null ? barcode.displayValue : null));
        if( scanQRFragment != null ) scanQRFragment.onScanned(barcode);
        finish();
    }

    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {
        // The list must be non-null, because size() is called before any check.
        Log.e(TAG_NAME, "onScannedMultiple: " + barcodes.size());

        String codes = "";
        for (Barcode barcode : barcodes) {
            codes += barcode.displayValue + ", ";
        }
        if( scanQRFragment != null ) scanQRFragment.onScannedMultiple(barcodes);

        // No setResult call comes before this, so the caller receives no data intent for multiple
        // scans.
        finish();
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
        // Unlike the scan callbacks, this does not finish the activity.
        if( scanQRFragment != null ) scanQRFragment.onBitmapScanned(sparseArray);
    }

    @Override
    public void onScanError(String errorMessage) {
        Log.e(TAG_NAME, "onScanError: " + errorMessage );
        if( scanQRFragment != null ) scanQRFragment.onScanError(errorMessage);
    }

    @Override
    public void onCameraPermissionDenied() {
        if( scanQRFragment != null ) scanQRFragment.onCameraPermissionDenied();
    }

    @Override
    public void onClose() {
        Log.e(TAG_NAME, "onClose");
        finish();
    }
}
