/*
 * Turns text into a square black-and-white QR code bitmap. zxing encodes a bit matrix, and each
 * module of that matrix is copied into an ARGB pixel array, which then fills the bitmap. An
 * encoding failure is logged and returns null, and no state is shared between calls.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QRCodeUtil {
    private static final String TAG_NAME = "QRCodeUtil=>";
    private static final int QR_CODE_SIZE = 400;

    /**
     * Draws text as a black-on-white QR code of QR_CODE_SIZE pixels square. Returns null if zxing
     * cannot encode it.
     */
    public static Bitmap generate(Context context, String text) {
        Log.d(TAG_NAME, "generate, text=" + text);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
        } catch (WriterException e) {
            Log.e(TAG_NAME, "generate, e=" + e.getMessage());
            return null;
        }
        // The bitmap takes its size from the matrix rather than from QR_CODE_SIZE, so the pixel
        // array and the matrix always agree.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels go in row-major order: at width 400, the pixel x=3, y=2 lands at index
                // 2*400+3 = 803.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
