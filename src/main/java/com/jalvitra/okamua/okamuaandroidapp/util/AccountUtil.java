/*
 * Builds a new wallet account record for one coin and one email, and optionally stores it. Each
 * method takes private key, public key and address strings from a new Account, generates a second
 * key pair through ACKeyGenerator and keeps it Base64-encoded, and hashes the coin name joined to
 * the email. All of this goes into an AccountInfo in state JUST_CREATE_WITHOUT_VERIFY, stamped
 * with today's yyyy-MM-dd date from DateUtil. When a Context is given, the record is inserted into
 * the local SQLite table through AccountInfoDBHelper. The two methods run the same steps and
 * differ only in where the coin name comes from.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvitra.okamua.common.crypt.ACKeyGenerator;
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.common.wallet.Account;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountState;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Date;

public final class AccountUtil {
    private static final String TAG_NAME = "AccountUtil=>";

    /**
     * Uses MyConfig.MAIN_COIN_NAME as the coin; otherwise identical to createAccountForOtherCoin,
     * so a change to one method must be repeated in the other.
     */
    public static final AccountInfo createAccountForMainCoin(Context context, String email) {
        AccountInfo accountInfo = null;

        Account account = new Account(true);
        String strPrivateKey = account.getPrivateKey();
        String strPublicKey = account.getPublicKey();
        String address = account.getAddress();

        Log.d(TAG_NAME, "createAccountForMainCoin, strPublicKey=" + strPublicKey);
        Log.d(TAG_NAME, "createAccountForMainCoin, address=" + address);

        // The hash input is the coin name, then the MyConfig separator, then the email, so one
        // email gives a different hash for each coin.
        String strCoinNameAndEmail = MyConfig.MAIN_COIN_NAME + MyConfig.COIN_NAME_SEPERATOR + email;
        Log.d(TAG_NAME, "createAccountForMainCoin, strCoinNameAndEmail=" + strCoinNameAndEmail);

        // Both methods pass the same fixed first argument, so a main-coin hash can be compared
        // with one made by createAccountForOtherCoin for the same coin and email.
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
        Log.d(TAG_NAME, "createAccountForMainCoin, coinNameEmailHash=" + coinNameEmailHash);

        String full_address = address + "__" + coinNameEmailHash;
        Log.d(TAG_NAME, "createAccountForOtherCoin, full_address=" + full_address);

        String strEncodedPrivateKey;
        String strEncodedPublicKey;
        ACKeyGenerator keyGenerator = null;
        try {
            keyGenerator = new ACKeyGenerator();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d(TAG_NAME, "createAccountForMainCoin, NoSuchAlgorithmException, e=" + e.getMessage());
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            Log.d(TAG_NAME, "createAccountForMainCoin, NoSuchProviderException, e=" + e.getMessage());
        }
        keyGenerator.createKeys();
        // This second pair comes from ACKeyGenerator and is stored beside the string keys from
        // Account, not in place of them.
        byte[] encodedPrivateKey = keyGenerator.getPrivateKeyEncoded();
        byte[] encodedPublicKey = keyGenerator.getPublicKeyEncoded();
        // NO_WRAP keeps each encoded key on a single line with no line breaks, so it fits in one
        // text column or JSON value.
        strEncodedPrivateKey = Base64.encodeToString(encodedPrivateKey, Base64.NO_WRAP);
        strEncodedPublicKey = Base64.encodeToString(encodedPublicKey, Base64.NO_WRAP);

        // The record carries both key pairs, the coin-and-email hash and the creation date; the
        // state JUST_CREATE_WITHOUT_VERIFY marks it as not yet verified.
        accountInfo = new AccountInfo(
                -1,
                address,
                "0",
                email,
                MyConfig.MAIN_COIN_NAME,
                coinNameEmailHash,
                strPrivateKey,
                strPublicKey,
                strEncodedPrivateKey,
                strEncodedPublicKey,
                AccountState.JUST_CREATE_WITHOUT_VERIFY,
                "",
                DateUtil.fromDateToStr(new Date())
        );

        // A null Context skips storage and returns the record unsaved. The addRow result is only
        // logged, so a failed insert still returns the same AccountInfo. The helper is closed
        // right after the single insert.
        if (context != null) {
            AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(context);
            long result = accountInfoDBHelper.addRow(accountInfo);
            accountInfoDBHelper.close();
            Log.d(TAG_NAME, "createAccountForMainCoin, result=" + result);
        }

        return accountInfo;
    }

    /**
     * Same steps as createAccountForMainCoin, but the coin name comes from the caller and is
     * stored in the record and used in the hash.
     */
    public static final AccountInfo createAccountForOtherCoin(Context context, String email, String coinName) {
        AccountInfo accountInfo = null;

        Account account = new Account(true);
        String strPrivateKey = account.getPrivateKey();
        String strPublicKey = account.getPublicKey();
        String address = account.getAddress();

        Log.d(TAG_NAME, "createAccountForOtherCoin, strPublicKey=" + strPublicKey);
        Log.d(TAG_NAME, "createAccountForOtherCoin, address=" + address);

        String strCoinNameAndEmail = coinName + MyConfig.COIN_NAME_SEPERATOR + email;
        Log.d(TAG_NAME, "createAccountForOtherCoin, strCoinNameAndEmail=" + strCoinNameAndEmail);

        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
        Log.d(TAG_NAME, "createAccountForOtherCoin, coinNameEmailHash=" + coinNameEmailHash);

        String full_address = address + "__" + coinNameEmailHash;
        Log.d(TAG_NAME, "createAccountForOtherCoin, full_address=" + full_address);

        String strEncodedPrivateKey;
        String strEncodedPublicKey;
        ACKeyGenerator keyGenerator = null;
        try {
            keyGenerator = new ACKeyGenerator();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d(TAG_NAME, "createAccountForOtherCoin, NoSuchAlgorithmException, e=" + e.getMessage());
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            Log.d(TAG_NAME, "createAccountForOtherCoin, NoSuchProviderException, e=" + e.getMessage());
        }
        keyGenerator.createKeys();
        byte[] encodedPrivateKey = keyGenerator.getPrivateKeyEncoded();
        byte[] encodedPublicKey = keyGenerator.getPublicKeyEncoded();
        strEncodedPrivateKey = Base64.encodeToString(encodedPrivateKey, Base64.NO_WRAP);
        strEncodedPublicKey = Base64.encodeToString(encodedPublicKey, Base64.NO_WRAP);

        accountInfo = new AccountInfo(
                -1,
                address,
                "0",
                email,
                coinName,
                coinNameEmailHash,
                strPrivateKey,
                strPublicKey,
                strEncodedPrivateKey,
                strEncodedPublicKey,
                AccountState.JUST_CREATE_WITHOUT_VERIFY,
                "",
                DateUtil.fromDateToStr(new Date())
        );

        if (context != null) {
            AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(context);
            long result = accountInfoDBHelper.addRow(accountInfo);
            accountInfoDBHelper.close();
            Log.d(TAG_NAME, "createAccountForOtherCoin, result=" + result);
        }

        return accountInfo;
    }
}
