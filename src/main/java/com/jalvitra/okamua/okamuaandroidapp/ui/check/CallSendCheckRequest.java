/*
 * Volley request that POSTs the caller's JSON object, the check data, to the fixed send-check
 * endpoint and hands the parsed JSON reply to successListener or any failure to errorListener.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.check;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

// 小切手データ送信のPOSTリクエスト
public class CallSendCheckRequest extends JsonObjectRequest {

    private final static String TAG_NAME = "CallSendCheckRequest=>";
    private JSONObject jsonObject;
    // 小切手データ送信のためのAPI URL
    private static final String URL = "https://www.coinserver.example:5520/OKamuaWeb/android/coin/sendcheck";

    public CallSendCheckRequest(JSONObject jsonObject, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, jsonObject, successListener, errorListener);
        this.jsonObject = jsonObject;
    }
}
