/*
 * Volley request that POSTs a caller-built JSON body to a fixed send-coins endpoint and hands the
 * parsed JSON reply, or the error, to the caller's two listeners.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.sendcoins;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class CallSendCoinRequest extends JsonObjectRequest {
    private static final String URL = "https://wallet-server.example:5520/OKamuaWeb/android/coin/sendcoins";
    private static final String TAG_NAME = "CallSendCoinRequest=>";

    private JSONObject jsonObject = null;

    public CallSendCoinRequest(
            JSONObject jsonObject,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Volley serializes jsonObject as the request body; nothing is sent until the caller adds
        // this request to a RequestQueue.
        super(Request.Method.POST, URL, jsonObject, listener, errorListener);
        this.jsonObject = jsonObject;
    }
}
