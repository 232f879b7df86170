package com.jalvitra.okamua.okamuaandroidapp.util;

import android.util.Log;
import android.util.Patterns;

import com.jalvitra.okamua.okamuaandroidapp.MyConfig;

public final class ValidatorUtil {
    private static final String TAG_NAME = "ValidatorUtil=>";

    /** Longest memo of a check, donation or prepaid note. */
    private static final int MAX_BIG_MEMO_SIZE = 500;
    /** Longest product memo of a product QR code. */
    private static final int MAX_SMALL_MEMO_SIZE = 100;
    /** Letters and digits only, as StringUtil.removeSpecialCharacters leaves a new coin name. */
    private static final String LETTERS_AND_DIGITS = "[\\p{L}\\p{Nd}]+";

    public static boolean isCorrectEmail(String email) {
        boolean result = email != null && email.length() >= MyConfig.MIN_EMAIL_SIZE
                && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        Log.d(TAG_NAME, "isCorrectEmail, email=" + email + ",result=" + result);
        return result;
    }

    public static boolean isCorrectPassword(String password) {
        return password != null && password.length() >= MyConfig.MIN_PASSWORD_SIZE;
    }

    /** A wrapped account as CoinNameUtil writes it: "{coinName}:address". */
    public static boolean isCorrectAccount(String account) {
        boolean result = account != null && account.matches("\\{" + LETTERS_AND_DIGITS + "\\}:" + LETTERS_AND_DIGITS);
        Log.d(TAG_NAME, "isCorrectAccount, account=" + account + ",result=" + result);
        return result;
    }

    public static boolean isCorrectBigMemo(String memo) {
        return memo != null && memo.length() <= MAX_BIG_MEMO_SIZE;
    }

    public static boolean isCorrectSmallMemo(String memo) {
        return memo != null && memo.length() <= MAX_SMALL_MEMO_SIZE;
    }

    public static boolean isCorrectCoinName(String coinName) {
        boolean result = coinName != null && coinName.matches(LETTERS_AND_DIGITS);
        Log.d(TAG_NAME, "isCorrectCoinName, coinName=" + coinName + ",result=" + result);
        return result;
    }

    /** Part of an address: letters and digits, at least one. */
    public static boolean isCorrectSearchText(String searchText) {
        boolean result = searchText != null && searchText.matches(LETTERS_AND_DIGITS);
        Log.d(TAG_NAME, "isCorrectSearchText, searchText=" + searchText + ",result=" + result);
        return result;
    }
}
