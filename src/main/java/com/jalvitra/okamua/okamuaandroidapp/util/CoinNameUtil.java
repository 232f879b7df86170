/*
 * Converts a bare coin name to the wrapped form "{name}:" and back; null or empty input gives null
 * in both directions.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.util.Log;

public class CoinNameUtil {
    private static final String TAG_NAME = "CoinNameUtil=>";

    public static String wrapCoinName(String coinName) {
        if (coinName == null || coinName.isEmpty()) {
            return null;
        }

        // For example, "ABC" becomes "{ABC}:".
        String wrappedName = "{" + coinName + "}:";
        Log.d(TAG_NAME, "wrapCoinName, coinName=" + coinName + ",wrappedName=" + wrappedName);
        return wrappedName;
    }

    public static String unWrapCoinName(String wrappedCoinName) {
        if (wrappedCoinName == null || wrappedCoinName.isEmpty()) {
            return null;
        }

        // Keeps only the text before the first colon and then strips every brace, so "{ABC}:rest"
        // gives "ABC"; a name that itself holds ':' or braces does not survive a round trip.
        String[] strings = wrappedCoinName.split(":");
        String coinName = strings[0].replace("{", "").replace("}", "");
        Log.d(TAG_NAME, "unWrapCoinName, wrappedCoinName=" + wrappedCoinName + ",coinName=" + coinName);
        return coinName;
    }
}
