package com.jalvitra.okamua.okamuaandroidapp.util;

import android.util.Log;

public class CoinNameUtil {
    private static final String TAG_NAME = "CoinNameUtil=>";

    public static String wrapCoinName(String coinName) {
        if (coinName == null || coinName.isEmpty()) {
            return null;
        }

        String wrappedName = "{" + coinName + "}:";
        Log.d(TAG_NAME, "wrapCoinName, coinName=" + coinName + ",wrappedName=" + wrappedName);
        return wrappedName;
    }

    public static String unWrapCoinName(String warppedCoinName) {
        if (warppedCoinName == null || warppedCoinName.isEmpty()) {
            return null;
        }

        String[] strings = warppedCoinName.split(":");
        String coinName = strings[0].replace("{", "").replace("}", "");
        Log.d(TAG_NAME, "unWrapCoinName, warppedCoinName=" + warppedCoinName + ",coinName=" + coinName);
        return coinName;
    }
}
