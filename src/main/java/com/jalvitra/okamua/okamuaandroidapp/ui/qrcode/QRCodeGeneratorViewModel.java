/*
 * Holds placeholder text for the QR code generator screen in a LiveData set once by the
 * constructor, exposed read-only through getText.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.qrcode;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class QRCodeGeneratorViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public QRCodeGeneratorViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is QR Code Generator fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
