package com.jalvitra.okamua.okamuaandroidapp;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class AdMobManager {
    private static final String TAG_NAME = "AdMobManager=>";
    private        boolean isAdSeen = false;
    private InterstitialAd mInterstitialAd;

    private static final AdMobManager instance = new AdMobManager();
    private AdMobManager() {
    }
    public static AdMobManager getInstance () {
        return instance;
    }

    public void init(Context context) {
        isAdSeen = false;

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(R.string.str_admob_ad_unit_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d(TAG_NAME, "onAdLoaded ");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d(TAG_NAME, "onAdFailedToLoad " + errorCode);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d(TAG_NAME, "onAdOpened ");
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.d(TAG_NAME, "onAdClicked ");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.d(TAG_NAME, "onAdLeftApplication ");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                Log.d(TAG_NAME, "onAdClosed ");
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void show () {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            isAdSeen = true;
        } else {
            Log.d(TAG_NAME, "The interstitial wasn't loaded yet.");
        }
    }
}
