package com.jalvitra.okamua.okamuaandroidapp.ui.scanqr;

/**
 * What the server returns in "redirect" for a scanned QR code, read with Gson. type holds one of
 * the QRCodeType codes.
 */
public class QRCodeTypeReturn {
    private String type;
    private String senderAccount;
    private String price;
    private String tax;
    private String productName;

    public String getType() { return type; }
    public String getSenderAccount() { return senderAccount; }
    public String getPrice() { return price; }
    public String getTax() { return tax; }
    public String getProductName() { return productName; }
}
