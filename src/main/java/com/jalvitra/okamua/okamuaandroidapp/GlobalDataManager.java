/*
 * Holds session-wide values in one eagerly created instance shared across the app: the signed-in
 * email and token, the attestor account, coordinates kept as strings, and a fragment reference.
 * Each field starts null and changes only through its setter, so readers get null until some
 * screen sets it. It also sends the user to the login screen with a prompt to sign in.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

public final class GlobalDataManager {
    private final static String TAG_NAME = "GlobalDataManager=>";
    private String latitude;
    private String longitude;
    private String userEmail;
    private String userToken;

    private String    accountForAttestor;
    private Fragment tempFragment;

    private static final GlobalDataManager instance = new GlobalDataManager();

    private GlobalDataManager() {
    }

    public static GlobalDataManager getInstance() {
        return instance;
    }

    /**
     * The context must be an Activity, or the cast below throws ClassCastException. Passing 0, 0
     * to overridePendingTransition turns off the transition animation, and the toast then explains
     * why the login screen appeared.
     */
    public void moveToLoginActivity(Context context) {
        Log.d(TAG_NAME, "moveToLoginActivity, context=" + context);
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
        ToastUtil.show(context, context.getString(R.string.str_common_use_after_login));
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserEmailOnlyCompanyNamePart() {
        if(this.userEmail == null || this.userEmail.isEmpty()) {
            return "";
        }
        String[] emailParts = this.userEmail.split("@");
        if(emailParts.length > 1) {
            Log.d(TAG_NAME, "getUserEmailOnlyCompanyNamePart, emailParts[0]=" + emailParts[0]);
            Log.d(TAG_NAME, "getUserEmailOnlyCompanyNamePart, emailParts[1]=" + emailParts[1]);
            return emailParts[1];
        } else {
            return "";
        }
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getAccountForAttestor() {
        return accountForAttestor;
    }

    public void setAccountForAttestor(String accountForAttestor) {
        this.accountForAttestor = accountForAttestor;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public Fragment getTempFragment() {
        return tempFragment;
    }

    public void setTempFragment(Fragment tempFragment) {
        this.tempFragment = tempFragment;
    }

}
