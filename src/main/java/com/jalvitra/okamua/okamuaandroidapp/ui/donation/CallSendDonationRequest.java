/*
 * Volley request that POSTs the given JSON object to a fixed donation endpoint; after being added
 * to a RequestQueue, the reply is parsed as a JSONObject for listener, and network or parse
 * failures go to errorListener.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.donation;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class CallSendDonationRequest extends JsonObjectRequest {

    private static final String URL = "https://www.coinserver.example:5520/OKamuaWeb/android/coin/senddonation";
    private static final String TAG_NAME = "CallSendDonationReq=>";

    private JSONObject jsonObject;

    public CallSendDonationRequest(final JSONObject jsonObject,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, listener, errorListener);

        this.jsonObject = jsonObject;
    }

}
