package com.jalvitra.okamua.okamuaandroidapp.util;

import android.util.Log;

public final class MoneyCheckUtil {
    private static final String TAG_NAME = "MoneyCheckUtil=>";

    /**
     * Digits with at most one decimal point, as typed so far: "12", "12.", "12.5" and ".5" pass,
     * "1,000", "-1" and "1.2.3" do not.
     */
    public static boolean isCorrectCoinFormat(String amount) {
        boolean result = amount != null && amount.matches("\\d+\\.?\\d*|\\.\\d+");
        Log.d(TAG_NAME, "isCorrectCoinFormat, amount=" + amount + ",result=" + result);
        return result;
    }
}
