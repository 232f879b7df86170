/*
 * Plain holder that SendCoinsFragment gets from AccountInfoDBHelper lookups and writes back after
 * changing the balance. Every value except id and accountState is a string, amounts included. Rows
 * are found by address together with coinNameEmailHash, or by the hash alone for the OKAMUA
 * account.
 */
package com.jalvitra.okamua.okamuaandroidapp.sqlite;

/**
 * One row of the accountinfo table. The fields follow the column order of AccountInfoDBHelper
 * (id = 0 ... createdDate = 12).
 */
public class AccountInfo {
    private long id;
    private String address;
    /**
     * Decimal text. SendCoinsFragment treats null or empty as "0" and overwrites this value with
     * the server's coin count after a send.
     */
    private String currentBalance;
    private String email;
    private String coinName;
    /**
     * SHA-512 hex of the coin name, "__" and the user's email under a fixed salt, as computed in
     * SendCoinsFragment.hashCoinNameEmail. It ties the row to one coin and one user.
     */
    private String coinNameEmailHash;
    /**
     * Signing key text, which SendCoinsFragment trims and passes to SignedTransaction.
     */
    private String privateKey;
    private String publicKey;
    /**
     * Key text that SendCoinsFragment uses to encrypt the signed transaction JSON, its size and
     * its signature before sending.
     */
    private String privateKeyForEncryption;
    private String publicKeyForDecryption;
    private AccountState accountState;
    private String qrCode;
    private String createdDate;

    public AccountInfo() {
    }

    /**
     * Arguments follow the same order as the fields and are stored as given, without checks.
     */
    public AccountInfo(long id, String address, String currentBalance, String email, String coinName,
                       String coinNameEmailHash, String privateKey, String publicKey,
                       String privateKeyForEncryption, String publicKeyForDecryption,
                       AccountState accountState, String qrCode, String createdDate) {
        this.id = id;
        this.address = address;
        this.currentBalance = currentBalance;
        this.email = email;
        this.coinName = coinName;
        this.coinNameEmailHash = coinNameEmailHash;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.privateKeyForEncryption = privateKeyForEncryption;
        this.publicKeyForDecryption = publicKeyForDecryption;
        this.accountState = accountState;
        this.qrCode = qrCode;
        this.createdDate = createdDate;
    }

    public void setId(long id) { this.id = id; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getCurrentBalance() { return currentBalance; }
    public void setCurrentBalance(String currentBalance) { this.currentBalance = currentBalance; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getCoinName() { return coinName; }
    public void setCoinName(String coinName) { this.coinName = coinName; }

    public String getCoinNameEmailHash() { return coinNameEmailHash; }
    public void setCoinNameEmailHash(String coinNameEmailHash) { this.coinNameEmailHash = coinNameEmailHash; }

    public String getPrivateKey() { return privateKey; }
    public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }

    public String getPublicKey() { return publicKey; }
    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }

    public String getPrivateKeyForEncryption() { return privateKeyForEncryption; }
    public void setPrivateKeyForEncryption(String privateKeyForEncryption) { this.privateKeyForEncryption = privateKeyForEncryption; }

    public String getPublicKeyForDecryption() { return publicKeyForDecryption; }
    public void setPublicKeyForDecryption(String publicKeyForDecryption) { this.publicKeyForDecryption = publicKeyForDecryption; }

    public AccountState getAccountState() { return accountState; }
    public void setAccountState(AccountState accountState) { this.accountState = accountState; }

    public String getQrCode() { return qrCode; }
    public void setQrCode(String qrCode) { this.qrCode = qrCode; }

    public String getCreatedDate() { return createdDate; }
    public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }
}
