/*
 * Sends a POST with the given JSON object as its body to a fixed login endpoint and passes the
 * parsed JSON reply to the listener. It sends one header of its own: Authorization, holding the
 * Base64 public key that encryptLoginRequest generated.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginRequest extends JsonObjectRequest {
    private final static String TAG_NAME = "LoginRequest=>";
    private final static String URL = "https://server.example:5520/OKamuaWeb/user/login";
    private JSONObject jsonObject;
    private String     strPublicKey;

    public LoginRequest(String strPublicKey, JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, listener, errorListener);
        this.strPublicKey = strPublicKey;
        this.jsonObject = jsonObject;
    }

    /**
     * Returns a new map holding only the Authorization entry, in place of the default empty header
     * set.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();

        params.put("Authorization", strPublicKey);

        return params;
    }
}
