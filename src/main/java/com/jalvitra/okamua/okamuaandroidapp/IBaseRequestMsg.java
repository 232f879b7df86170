/*
 * Contract for a screen that builds a JSON request body from string arguments, sends it through
 * Volley listeners, and handles success and failure responses.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public interface IBaseRequestMsg {
    public JSONObject makeJsonObject(String... args);

    public void sendRequest (Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... args);

    public void responseSuccess (JSONObject response) throws JSONException;

    public void responseFailure (JSONObject response) throws JSONException;
}
