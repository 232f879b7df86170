/*
 * Declares the five scan-outcome callbacks: single, multiple, bitmap, error and camera-permission
 * denial. These match the events BarcodeReaderActivity relays. The interface extends Serializable.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.scanqr;

import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.Serializable;
import java.util.List;

public interface IQRScannedMessage extends Serializable {
    void onScanned(Barcode barcode);
    void onScannedMultiple(List<Barcode> barcodes);
    void onBitmapScanned(SparseArray<Barcode> barcodes);
    void onScanError(String errorMessage);
    void onCameraPermissionDenied();
}
