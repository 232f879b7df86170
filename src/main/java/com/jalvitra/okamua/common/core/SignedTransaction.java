/*
 * Serializes a Transaction to JSON with Gson, then keeps three values: that text, its character
 * count as a decimal string, and a signature that Account builds from the text and a private key.
 * The constructor computes all three once, and afterwards they are only read through the getters.
 */
package com.jalvitra.okamua.common.core;

import android.util.Log;

import com.google.gson.Gson;
import com.jalvitra.okamua.common.wallet.Account;

public class SignedTransaction {

    private String jsonTransactionSize;
    private String jsonTransaction;
    private String jsonTransactionSignature;
    private final String TAG_NAME = "SignedTransaction=>";

    /**
     * convertToJson must run first, because it returns the text that sign receives and it also
     * sets jsonTransactionSize as a side effect.
     */
    public SignedTransaction(Transaction transaction, String privateKey) {
        jsonTransaction = convertToJson(transaction);
        jsonTransactionSignature = sign(jsonTransaction, privateKey);
    }

    private String convertToJson(Transaction trn) {
        Gson gson = new Gson();
        String json = gson.toJson(trn).trim();

        // Counts Java chars of the trimmed text, not encoded bytes; a JSON text of "{}" gives "2".
        this.jsonTransactionSize = String.valueOf(json.length());
        Log.d(TAG_NAME, "convertToJson, json=" + json + ", this.jsonTransactionSize=" + this.jsonTransactionSize);

        return json;
    }

    private String sign(String json, String privateKey) {
        Log.d(TAG_NAME, "sign, json=" + json);
        Account acc = new Account();
        // The result is trimmed before it is stored, so the kept signature has no leading or
        // trailing whitespace.
        String signedMsg = acc.signWithPrivateKey(privateKey, json).trim();
        Log.d(TAG_NAME, "sign, signedMsg=" + signedMsg);
        return signedMsg;
    }

    public String getJsonTransaction() {
        return this.jsonTransaction;
    }

    public String getJsonTransactionSize() {
        return this.jsonTransactionSize;
    }

    public String getJsonTransactionSignature() {
        return this.jsonTransactionSignature;
    }

}
