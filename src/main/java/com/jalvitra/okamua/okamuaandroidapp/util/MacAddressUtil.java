/*
 * Finds the network interface named wlan0 and turns its hardware address into upper-case hex pairs
 * joined by colons. It keeps no state, and a failed interface lookup is logged and ends as an
 * empty string.
 */
package com.jalvitra.okamua.okamuaandroidapp.util;

import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class MacAddressUtil {
    private static final String TAG_NAME = "MacAddressUtil=>";

    /** The wlan0 hardware address as "AA:BB:CC:DD:EE:FF", or "" when there is none. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = networkInterface.getHardwareAddress();
                // A wlan0 without a readable address gives an empty string, the same as having no
                // wlan0 at all.
                if (mac == null) return "";
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    if (builder.length() > 0) builder.append(':');
                    // A byte of -1 prints as FF, so each byte always adds exactly two digits.
                    builder.append(String.format("%02X", b));
                }
                return builder.toString();
            }
        } catch (SocketException e) {
            Log.e(TAG_NAME, "getMacAddress, e=" + e.getMessage());
        }
        return "";
    }
}
