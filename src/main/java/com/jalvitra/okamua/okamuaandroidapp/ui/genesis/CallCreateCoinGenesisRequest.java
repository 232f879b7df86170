/*
 * Volley request that POSTs the given JSON object to a fixed coin-genesis endpoint; once queued on
 * a RequestQueue, the JSON reply reaches listener and failures reach errorListener.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.genesis;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class CallCreateCoinGenesisRequest extends JsonObjectRequest {

    private static final String URL = "https://www.coinserver.example:5520/OKamuaWeb/android/coin/createnewcoingenesis";
    private static final String TAG_NAME = "CallCreateCoinGenesisReq=>";

    private JSONObject jsonObject;

    public CallCreateCoinGenesisRequest(final JSONObject jsonObject,
                                        Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        // The body is the JSON object's text; a null jsonObject sends the POST with no body.
        super(Method.POST, URL, jsonObject, listener, errorListener);

        this.jsonObject = jsonObject;
    }


}
