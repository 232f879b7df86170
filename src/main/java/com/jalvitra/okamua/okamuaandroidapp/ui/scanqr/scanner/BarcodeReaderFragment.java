/*
 * Shows a camera preview and scans each preview frame for a QR code, passing the decoded text to
 * the listener as a Barcode on the main thread. onResume opens and configures camera 0 and starts
 * the preview. The SurfaceHolder callbacks attach the display, whichever of the two happens first,
 * and onPause and onDestroy release the camera. The scanning flag gates both decoding and
 * delivery, and the arguments from newInstance choose focus and torch.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.scanner;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview that decodes each NV21 frame with zxing and reports QR codes to its listener.
 */
public class BarcodeReaderFragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG_NAME = "BarcodeReaderFragment=>";
    private static final String KEY_AUTO_FOCUS = "key_auto_focus";
    private static final String KEY_USE_FLASH = "key_use_flash";

    public interface BarcodeReaderListener {
        void onScanned(Barcode barcode);
        void onScannedMultiple(List<Barcode> barcodes);
        void onBitmapScanned(SparseArray<Barcode> sparseArray);
        void onScanError(String errorMessage);
        void onCameraPermissionDenied();
        void onClose();
    }

    /**
     * Set this before the fragment resumes to hear about a denied permission or a camera error;
     * each call site checks it for null.
     */
    private BarcodeReaderListener listener;
    /**
     * One reader serves every frame and is reset after each attempt, whether or not it decoded.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceView surfaceView;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Volatile because onPreviewFrame may run off the main thread, which its Looper check allows
     * for.
     */
    private volatile boolean scanning = true;
    /**
     * True between surfaceCreated and surfaceDestroyed; it tells onResume whether the display can
     * be attached right away.
     */
    private boolean surfaceReady;

    public static BarcodeReaderFragment newInstance(boolean autoFocus, boolean useFlash) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_AUTO_FOCUS, autoFocus);
        args.putBoolean(KEY_USE_FLASH, useFlash);
        BarcodeReaderFragment fragment = new BarcodeReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(BarcodeReaderListener listener) {
        this.listener = listener;
    }

    public void pauseScanning() {
        scanning = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new SurfaceView(inflater.getContext());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG_NAME, "camera permission denied");
            if (listener != null) listener.onCameraPermissionDenied();
            return;
        }
        try {
            camera = Camera.open(0);
            Camera.Parameters params = camera.getParameters();
            Bundle args = getArguments();
            // A missing key defaults to autofocus on and torch off, but with no arguments at all
            // neither mode is touched.
            if (args != null && args.getBoolean(KEY_AUTO_FOCUS, true))
                setIfSupported(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params, true);
            if (args != null && args.getBoolean(KEY_USE_FLASH, false))
                setIfSupported(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH, params, false);
            camera.setParameters(params);
            // Read after setParameters so that it is the size the camera will actually deliver;
            // onPreviewFrame needs it to read the luminance plane.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewCallback(this);
            // If the surface is not ready yet, surfaceCreated attaches it later.
            if (surfaceReady) camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Camera.open throws RuntimeException, for example when the camera is in use.
            // releaseCamera frees whatever was opened, and String.valueOf turns a null message
            // into "null".
            Log.d(TAG_NAME, "camera open failed: " + e);
            releaseCamera();
            if (listener != null) listener.onScanError(String.valueOf(e.getMessage()));
        }
    }

    private static void setIfSupported(List<String> modes, String mode, Camera.Parameters params, boolean focus) {
        // A null list or a missing mode leaves params unchanged; focus chooses which setter is
        // used.
        if (modes == null || !modes.contains(mode)) return;
        if (focus) params.setFocusMode(mode);
        else params.setFlashMode(mode);
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera == null) return;
        // The callback is cleared first so that no more frames reach onPreviewFrame. camera is
        // then nulled so that a second call, as from onPause then onDestroy, returns at once.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // If onResume has not opened the camera yet, onResume attaches the display itself.
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d(TAG_NAME, "setPreviewDisplay failed: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // previewWidth stays 0 until onResume has read the preview size.
        if (!scanning || data == null || previewWidth == 0) return;
        // An NV21 frame starts with a width*height luminance plane, which this source reads whole,
        // without cropping. For example, 640x480 uses the first 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
        final Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No QR code was found in this frame, so the next frame is tried.
            return;
        } finally {
            reader.reset();
        }
        // Only rawValue and displayValue are filled, both with the decoded text.
        final Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        Log.d(TAG_NAME, "decoded: " + barcode.displayValue);
        // The result is delivered directly on the main thread and posted to it from any other
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) report(barcode);
        else mainHandler.post(new Runnable() {
            @Override
            public void run() {
                report(barcode);
            }
        });
    }

    private void report(Barcode barcode) {
        // scanning is checked again because pauseScanning may run between posting and running.
        if (scanning && listener != null) listener.onScanned(barcode);
    }
}
