/*
 * Forwards the display text of each spinner selection to QRCodeGeneratorFragment.onItemSelected so
 * the fragment can look up the stored account.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.qrcode;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

/*
 * QR 코드 생성시 사용하는 수신자 지갑주소 지정 스피너 리스너
 */
public class QRCodeGeneratorOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private final String TAG_NAME = "QRCodeGeneratorOnr=>";

    private QRCodeGeneratorFragment fragment;

    public QRCodeGeneratorOnItemSelectedListener(QRCodeGeneratorFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String item = parent.getItemAtPosition(pos).toString();
        // Without a fragment the selection is only logged.
        if (fragment != null) {
            fragment.onItemSelected(item);
        }
        Log.v(TAG_NAME, "onItemSelected, item=" + item);
    }

    /**
     * Clearing the selection leaves the fragment's last selected account unchanged.
     */
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
