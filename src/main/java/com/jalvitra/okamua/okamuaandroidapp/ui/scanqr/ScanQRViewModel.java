/*
 * Holds a title and publishes it as LiveData: setTitle stores the string and pushes it with
 * setValue, so observers of getText receive each new title.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.scanqr;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ScanQRViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private String title;


    public ScanQRViewModel() {
        mText = new MutableLiveData<>();
    }

    public void setTitle(String title){
        this.title = title;
        mText.setValue(this.title);
    }

    public LiveData<String> getText() {
        return mText;
    }
}
