/*
 * Holds a title and publishes every value passed to setTitle through LiveData, so observers see
 * the latest one.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private String title;

    public HomeViewModel() {
        mText = new MutableLiveData<>();
    }

    public void setTitle(String title) {
        this.title = title;
        // setValue must be called on the main thread.
        mText.setValue(this.title);
    }

    public LiveData<String> getText() {
        return mText;
    }
}
