/*
 * Shows a note's QR code, generated from the argument string, together with the note's name,
 * expiry date and coin name, all read from the arguments bundle. The capture button renders the
 * dialog's view into a bitmap and saves it as a JPEG in the app's files directory. It then hands
 * the file name to ExternalFileUtil for export and shows the returned path. The target fragment
 * receives that same labelled path text.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.common;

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

import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.util.ExternalFileUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.QRCodeUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class DialogShowNoteQRCode extends DialogFragment {
    private static final String TAG_NAME = "DialogShowNoteQRCode=>";

    private View view;

    private Button btn_close;
    private Button btn_screen_capture;
    private ImageView img_qr_code;
    private TextView tv_show_image_path;
    private TextView tv_show_note_name;
    private TextView tv_show_note_expiry_date;
    private TextView tv_show_note_coin_name;

    /**
     * Null when no target fragment was set; a capture is then still saved and shown, but not
     * reported.
     */
    private OnCompleteListener mCallback;

    //callback interface
    public interface OnCompleteListener {
        void onSavedPath(String savedPath);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The cast throws ClassCastException if the target fragment does not implement
        // OnCompleteListener.
        mCallback = (OnCompleteListener)getTargetFragment();

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_show_note_qr_code,null);
        mBuilder.setView(view);

        // The caller must supply these four keys in an arguments bundle, because getArguments()
        // returns null when none was set.
        String qrCode = this.getArguments().getString(MyConfig.KEY_NOTE_QR_CODE);
        String noteName = this.getArguments().getString(MyConfig.KEY_NOTE_NAME);
        String noteExpiryDate = this.getArguments().getString(MyConfig.KEY_NOTE_EXPIRY_DATE);
        String noteCoinName = this.getArguments().getString(MyConfig.KEY_NOTE_COIN_NAME);
        Log.d(TAG_NAME, "onCreateDialog, qrCode=" + qrCode);
        Log.d(TAG_NAME, "onCreateDialog, noteName=" + noteName);
        Log.d(TAG_NAME, "onCreateDialog, noteExpiry=" + noteExpiryDate);
        Log.d(TAG_NAME, "onCreateDialog, noteCoinName=" + noteCoinName);

        tv_show_image_path = view.findViewById(R.id.tv_show_image_path);
        tv_show_note_name = view.findViewById(R.id.tv_show_note_name);
        tv_show_note_expiry_date = view.findViewById(R.id.tv_show_note_expiry_date);
        tv_show_note_coin_name = view.findViewById(R.id.tv_show_note_coin_name);
        // Each label is a string resource with the raw argument value appended; a missing key
        // shows up as the text "null".
        tv_show_note_name.setText(getString(R.string.str_dialog_show_note_qr_code_text_note_name) + noteName);
        tv_show_note_expiry_date.setText(getString(R.string.str_dialog_show_note_qr_code_text_note_expiry_date) + noteExpiryDate);
        tv_show_note_coin_name.setText(getString(R.string.str_dialog_show_note_qr_code_text_note_coin_name) + noteCoinName);

        img_qr_code = view.findViewById(R.id.img_qr_code);
        //show the QR code as an image.
        Bitmap bitmap = QRCodeUtil.generate(view.getContext(), qrCode);
        img_qr_code.setImageBitmap(bitmap);

        btn_close = view.findViewById(R.id.btn_close);
        btn_screen_capture = view.findViewById(R.id.btn_screen_capture);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close dialog.
                DialogShowNoteQRCode.this.dismiss();
            }
        });
        btn_screen_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //take screen shot and save as image file.
                clickTakeScreenshot();
            }
        });
        return mBuilder.create();
    }

    /**
     * Runs only from the capture button. Every failure, from building the bitmap to writing or
     * exporting the file, ends in the catch with a failure toast and no callback.
     */
    private void clickTakeScreenshot() {
        Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            // The name embeds now.toString(), so captures made in different seconds get different
            // file names.
            String screenShotFile = "screenshot_generate_note_qr_code_" + now + ".jpg";
            String filePath = view.getContext().getFilesDir() + File.separator + screenShotFile;
            Log.d(TAG_NAME, "clickTakeScreenshot, imagePath=" + filePath);
            // The drawing cache holds the dialog view's current rendering; it is enabled only long
            // enough to make the bitmap.
            view.setDrawingCacheEnabled(true);

            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File imageFile = new File(filePath);
            FileOutputStream outputStream = new FileOutputStream(imageFile);

            // 100 is the highest JPEG quality that compress accepts.
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            // Only the file name is passed, and the export helper works out the source file from
            // it; its return value is the path shown to the user.
            String returnImagePath = ExternalFileUtil.exportFile(view.getContext(),
                    screenShotFile);
            Log.d(TAG_NAME, "clickTakeScreenshot, returnImagePath=" + returnImagePath);

            tv_show_image_path.setText(getString(R.string.str_dialog_show_note_qr_code_text_image_path)
                    + returnImagePath);

            //pass the path of screen shot to the caller fragment.
            if (mCallback != null) {
                // The callback gets the same label-plus-path text shown in tv_show_image_path, not
                // a bare path.
                mCallback.onSavedPath(getString(R.string.str_dialog_show_note_qr_code_text_image_path)
                        + returnImagePath);
            }

            ToastUtil.show(view.getContext().getApplicationContext(),
                    getString(R.string.str_dialog_show_note_qr_code_text_success_capture));
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "clickTakeScreenshot failed, e=" + e.getMessage());
            ToastUtil.show(view.getContext().getApplicationContext(),
                    getString(R.string.str_dialog_show_note_qr_code_text_failure_capture));
        }
    }
}
