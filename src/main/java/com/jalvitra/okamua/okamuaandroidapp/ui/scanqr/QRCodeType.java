/*
 * Groups nine five-digit string codes as public constants in a final class with no other members.
 * Being Strings, they must be compared with equals rather than ==.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.scanqr;

public final class QRCodeType {
    public static final String QR_ALREADY = "88888";
    public static final String QR_ERROR = "99999";
    public static final String QR_ACCOUNT = "00000";
    public static final String QR_DONATION = "00001";
    public static final String QR_CHECK = "00002";
    public static final String QR_BUY = "00003";
    public static final String QR_SEND = "00004";
    public static final String QR_SELL = "00005";
    public static final String QR_PREPAID = "00006";
}
