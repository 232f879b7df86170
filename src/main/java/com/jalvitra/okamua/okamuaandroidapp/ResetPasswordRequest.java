/*
 * Volley request that POSTs the given JSON body to the password reset endpoint and parses the
 * reply as a JSONObject for the supplied listeners.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class ResetPasswordRequest extends JsonObjectRequest {
    private static final String TAG_NAME = "ResetPasswordReq=>";
    private static final String URL = "https://server.example:5520/OKamuaWeb/user/requestpasswordreset";

    private JSONObject jsonObject;

    /**
     * JsonObjectRequest serializes jsonObject as the body; the field keeps a reference too.
     */
    public ResetPasswordRequest(JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, listener, errorListener);
        this.jsonObject = jsonObject;
    }
}
