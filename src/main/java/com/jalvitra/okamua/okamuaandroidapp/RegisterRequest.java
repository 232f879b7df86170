/*
 * Posts a JSON body to /user/register under MyConfig.BASE_SERVER_URL as a Volley JSON request,
 * with the base64 public key sent as the Authorization header.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterRequest extends JsonObjectRequest {
    private static final String TAG_NAME = "RegisterRequest=>";
    private static final String URL = MyConfig.BASE_SERVER_URL  + "/user/register";

    private String strPublicKey;
    private JSONObject jsonObject;

    public RegisterRequest(String strPublicKey, JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, listener, errorListener);
        this.strPublicKey = strPublicKey;
        this.jsonObject = jsonObject;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // The map holds only this header; the JSON content type of the body comes from the base
        // JSON request, not from this map.
        headers.put("Authorization", strPublicKey);
        return headers;
    }
}
