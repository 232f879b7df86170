package com.jalvitra.okamua.okamuaandroidapp.ui.scanqr;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class ScanQRRequest extends JsonObjectRequest {

    private JSONObject jsonObject;
    private final static String TAG_NAME = "ScanQRRequest=>";
    private static final String URL = "https://app-server.example:5520/OKamuaWeb/android/coin/readqrcode";

    /**
     * Creates a new request.
     *
     * @param jsonObject
     * @param listener   Listener to receive the <code>JSONObject</code> response
     * @param errorListener Error listener, or null to ignore errors
     */
    public ScanQRRequest(JSONObject jsonObject, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(Request.Method.POST, URL, jsonObject, listener, errorListener);
        this.jsonObject = jsonObject;
    }
}
