/*
 * Holds the send-coins screen's title in LiveData, so observers redraw whenever setTitle is
 * called.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.sendcoins;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SendCoinsViewModel extends ViewModel {
    private String title;

    private MutableLiveData<String> mText = new MutableLiveData<>();

    public void setTitle(String title){
        this.title = title;
        // setValue must run on the main thread; a background caller would need postValue instead.
        mText.setValue(title);
    }

    public LiveData<String> getText() {
        return mText;
    }
}
