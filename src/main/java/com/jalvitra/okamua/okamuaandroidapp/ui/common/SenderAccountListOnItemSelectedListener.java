/*
 * Relays selection events from an adapter view: when a new position is chosen, the item's text is
 * handed to the fragment and logged, while clearing the selection is ignored.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.common;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class SenderAccountListOnItemSelectedListener implements
        AdapterView.OnItemSelectedListener {

    private final String TAG_NAME = "SenderAccountListOnr=>";

    private MyFragment myFragment;

    public SenderAccountListOnItemSelectedListener(MyFragment myFragment){
        this.myFragment = myFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        String item = parent.getItemAtPosition(pos).toString();

        // A null fragment is tolerated; the selection is then only logged.
        if(myFragment != null){
            myFragment.onItemSelected(item);
        }

        Log.v(TAG_NAME, "onItemSelected, item="+item);
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
