/*
 * Shows a product's name, price and tax beside a QR code built from strings in the fragment's
 * arguments, and saves a JPEG snapshot of the dialog when asked. A capture draws the inflated view
 * to a bitmap and writes it to app-private storage. It then exports the file by name, shows the
 * returned path and passes it to the target fragment's listener. Any failure ends in a toast
 * instead.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.qrcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.util.ExternalFileUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.QRCodeUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class DialogPrintProductQRCode extends DialogFragment {
    private static final String TAG_NAME = "DialogPrintProQRCode=>";

    private View view;

    private TextView tv_show_image_path;

    private TextView tv_show_product_name;
    private TextView tv_show_product_price;
    private TextView tv_show_product_tax;

    private ImageView img_qr_code;

    private Button btn_close;
    private Button btn_screen_capture;

    private OnCompleteListener mCallback;

    /**
     * Implemented by the target fragment. It is called once per successful capture, with the path
     * already prefixed by the image-path label text.
     */
    public interface OnCompleteListener {
        public void onSavedPath(String path);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Null when no target fragment was set, which the check before the callback allows. A
        // target that does not implement OnCompleteListener makes this cast throw
        // ClassCastException.
        mCallback = (OnCompleteListener) getTargetFragment();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_print_product_qr_code, null);
        builder.setView(view);

        // getArguments() must return a Bundle, or this line throws. A missing key yields null,
        // which the label concatenation below shows as the text null.
        String qrCode = getArguments().getString(QRCodeGeneratorFragment.KEY_QR_CODE);
        String productName = getArguments().getString(QRCodeGeneratorFragment.KEY_PRODUCT_NAME);
        String productPrice = getArguments().getString(QRCodeGeneratorFragment.KEY_PRODUCT_PRICE);
        String productTax = getArguments().getString(QRCodeGeneratorFragment.KEY_PRODUCT_TAX);

        Log.d(TAG_NAME, "onCreateDialog, qrCode="+qrCode);
        Log.d(TAG_NAME, "onCreateDialog, productName="+productName);
        Log.d(TAG_NAME, "onCreateDialog, productPrice="+productPrice);
        Log.d(TAG_NAME, "onCreateDialog, productTax="+productTax);

        tv_show_image_path = view.findViewById(R.id.tv_show_image_path);

        tv_show_product_name = view.findViewById(R.id.tv_show_product_name);
        tv_show_product_price = view.findViewById(R.id.tv_show_product_price);
        tv_show_product_tax = view.findViewById(R.id.tv_show_product_tax);

        tv_show_product_name.setText(getString(R.string.str_dialog_print_product_qr_code_text_product_name) + productName);
        tv_show_product_price.setText(getString(R.string.str_dialog_print_product_qr_code_text_product_price) + productPrice);
        tv_show_product_tax.setText(getString(R.string.str_dialog_print_product_qr_code_text_product_tax) + productTax);

        img_qr_code = view.findViewById(R.id.img_qr_code);
        Bitmap bitmap = QRCodeUtil.generate(view.getContext(), qrCode);
        img_qr_code.setImageBitmap(bitmap);

        btn_close = view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogPrintProductQRCode.this.dismiss();
            }
        });

        btn_screen_capture = view.findViewById(R.id.btn_screen_capture);
        btn_screen_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickTakeScreenshot();
            }
        });

        return builder.create();
    }

    private void clickTakeScreenshot() {
        Date now = new Date();
        // Android's DateFormat treats hh as the 12-hour field, so a capture at 15:07:09 gets
        // 03:07:09 in its name.
        CharSequence formattedDate = android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            String fileName = "screenshot_generate_product_qr_code_" + formattedDate + ".jpg";
            // The file is written under the app's private files directory first. Only the bare
            // file name is handed to the export step later.
            String imagePath = view.getContext().getFilesDir() + File.separator + fileName;

            Log.d(TAG_NAME, "clickTakeScreenshot, imagePath=" + imagePath);

            view.setDrawingCacheEnabled(true);
            // The copy is taken before the cache is turned off, since disabling it discards the
            // cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            // ファイルに保存
            File file = new File(imagePath);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Quality 100 is the JPEG maximum. The finally block closes the stream even when
            // compress or flush throws, and that exception still reaches the outer catch.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

            // SDカード上のフォルダにエクスポート
            String returnImagePath = ExternalFileUtil.exportFile(view.getContext(), fileName);

            Log.d(TAG_NAME, "clickTakeScreenshot, returnImagePath=" + returnImagePath);

            // The label prefix is part of this text, and the same labeled string, not the bare
            // path, goes to the callback.
            tv_show_image_path.setText(getString(R.string.str_dialog_print_product_qr_code_text_image_path) + returnImagePath);

            if (mCallback != null) {
                mCallback.onSavedPath(getString(R.string.str_dialog_print_product_qr_code_text_image_path) + returnImagePath);
            }

            ToastUtil.show(view.getContext().getApplicationContext(), getString(R.string.str_dialog_print_product_qr_code_text_success_capture));
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "clickTakeScreenshot failed, e="+e.getMessage());

            ToastUtil.show(view.getContext().getApplicationContext(), getString(R.string.str_dialog_print_product_qr_code_text_failure_capture));
        }
    }
}
