package com.jalvitra.okamua.okamuaandroidapp.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public final class GeoLocationUtil {
    private static final String TAG_NAME = "GeoLocationUtil=>";

    /** Opens this app's page in the system settings, where the user can grant permissions. */
    public static void startInstalledAppDetailsActivity(Activity activity) {
        Log.d(TAG_NAME, "startInstalledAppDetailsActivity");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
