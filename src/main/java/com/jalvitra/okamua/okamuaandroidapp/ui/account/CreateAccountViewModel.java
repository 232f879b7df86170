/*
 * Holds a title as observable LiveData and a coin-name list that starts empty, and both survive
 * configuration changes of the owning screen.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.account;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class CreateAccountViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private String title;
    private List<String> coinNameList;

    public CreateAccountViewModel() {
        mText = new MutableLiveData<>();
        coinNameList = new ArrayList<>();
    }

    public void setTitle(String title) {
        this.title = title;
        // setValue must be called on the main thread; active observers get the new title right
        // away.
        mText.setValue(title);
    }

    public LiveData<String> getText() {
        return mText;
    }

    public List<String> getCoinNameList() {
        return coinNameList;
    }

    public void setCoinNameList(List<String> coinNameList) {
        // Stores the caller's list reference without copying, so later edits by the caller show
        // through the getter.
        this.coinNameList = coinNameList;
    }
}
