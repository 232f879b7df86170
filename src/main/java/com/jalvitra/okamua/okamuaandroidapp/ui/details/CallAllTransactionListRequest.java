/*
 * Volley request that POSTs the given JSON object as its body to a fixed transaction-list
 * endpoint; once added to a RequestQueue, the parsed JSON reply goes to listener and any failure
 * goes to errorListener.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.details;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class CallAllTransactionListRequest extends JsonObjectRequest {

    private static final String URL = "https://www.coinserver.example:5520/OKamuaWeb/android/coin/alltransactionlist";
    private static final String TAG_NAME = "CallAllTransactionListRequest=>";

    private JSONObject jsonObject;

    public CallAllTransactionListRequest(final JSONObject jsonObject,
                                         Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, listener, errorListener);

        this.jsonObject = jsonObject;
    }
}
