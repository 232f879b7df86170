/*
 * Volley request that POSTs the caller's JSON object to the fixed account-creation endpoint; the
 * parsed JSON reply goes to successListener, and network, HTTP or parse errors go to
 * errorListener.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.account;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

// 新規アカウント作成のPOSTリクエスト
public class CreateAccountRequest extends JsonObjectRequest {

    private final static String TAG_NAME = "CreateAccountRequest=>";
    private JSONObject jsonObject;
    // 新規アカウント作成のためのAPI URL
    private static final String URL = "https://www.coinserver.example:5520/OKamuaWeb/android/coin/createnewaccount";

    /**
     * Volley delivers both listener callbacks on the main thread by default.
     */
    public CreateAccountRequest(JSONObject jsonObject, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, successListener, errorListener);
        this.jsonObject = jsonObject;
    }
}
