/*
 * Volley request that POSTs the caller's JSON object as the body to the fixed coin-name-list
 * endpoint and parses the reply as a JSON object; nothing is sent until it is added to a
 * RequestQueue.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.account;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

// コイン名リスト取得のPOSTリクエスト
public class CallCoinNameListRequest extends JsonObjectRequest {

    private final static String TAG_NAME = "CallCoinNameListRequest=>";
    private JSONObject jsonObject;
    // コイン名リスト取得のためのAPI URL
    private static final String URL = "https://www.coinserver.example:5520/OKamuaWeb/android/coin/allcoinnamelist";

    public CallCoinNameListRequest(JSONObject jsonObject, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, successListener, errorListener);
        this.jsonObject = jsonObject;
    }
}
