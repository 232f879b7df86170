/*
 * Volley request that POSTs the caller's JSON object to the fixed receiver-account-list endpoint;
 * the reply must be a JSON object, otherwise Volley reports a parse error to errorListener.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.common;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

// 受取人アカウントリストを取得するPOSTリクエスト
public class CallAllReceiverAccountRequest extends JsonObjectRequest {

    private final static String TAG_NAME = "CallAllReceiverAccountRequest=>";
    private JSONObject jsonObject;
    // アカウント受取人リスト取得のためのAPI URL
    private static final String URL = "https://www.coinserver.example:5520/OKamuaWeb/android/coin/allreceiveraccount";

    /**
     * Nothing is sent until the request is added to a RequestQueue.
     */
    public CallAllReceiverAccountRequest(JSONObject jsonObject, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, successListener, errorListener);
        this.jsonObject = jsonObject;
    }
}
