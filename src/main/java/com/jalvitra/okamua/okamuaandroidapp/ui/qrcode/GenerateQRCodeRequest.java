/*
 * Volley request that POSTs the given JSON object to the fixed QR-code generation endpoint and
 * delivers the parsed JSON reply, or the error, to the supplied listeners.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.qrcode;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class GenerateQRCodeRequest extends JsonObjectRequest {
    private static final String TAG_NAME = "GenerateQRCodeRequest=>";

    private static final String URL = "https://www.server.example:5520/OKamuaWeb/android/coin/generateqrcode";

    private JSONObject jsonObject;

    public GenerateQRCodeRequest(JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Nothing is sent until the caller adds this request to a Volley RequestQueue.
        super(Method.POST, URL, jsonObject, listener, errorListener);

        this.jsonObject = jsonObject;
    }
}
