/*
 * Remembers the text of the item last picked in an AdapterView such as a Spinner, so other code
 * can read it through getCurrentCoinName.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.account;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class CoinNameListOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private final String TAG_NAME = "CoinNameListOnItem=>";
    /**
     * Null until the first onItemSelected call; onNothingSelected leaves the previous value in
     * place.
     */
    private String currentCoinName;

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        currentCoinName = adapterView.getItemAtPosition(position).toString();
        Log.v(TAG_NAME, "onItemSelected, currentCoinName=" + currentCoinName);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public String getCurrentCoinName() {
        return currentCoinName;
    }
}
