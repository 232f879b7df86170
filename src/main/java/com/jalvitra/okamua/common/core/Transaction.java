/*
 * Holds the text fields of one operation plus a TransactionType, and normalizes each string as it
 * is stored. The full constructor and every string setter apply the same rule: null or empty
 * becomes "", and any other value is trimmed and then has every line feed removed. Only the
 * no-argument constructor leaves fields null until a setter runs, and Gson skips null fields by
 * default, so such an object serializes with fewer keys. SignedTransaction signs the Gson text of
 * this object, so changing a field name or the normalization changes the text that gets signed.
 */
package com.jalvitra.okamua.common.core;

public class Transaction {

    /**
     * type is the only field stored unchanged by the constructor and setter, so it may be null,
     * and Gson then leaves it out.
     */
    private TransactionType type;
    private String coinName;
    private String coinNameEmailHash;
    private String senderAccount;
    private String receiverAccount;
    /**
     * Amounts are kept as text with no parsing or range check here, so "1,5" or "-3" pass through
     * exactly as given apart from trimming and line-feed removal.
     */
    private String amountToSend;
    private String receiverAccountForFee;
    private String feeCoin;
    /**
     * Also plain text; this class does no numeric validation on it.
     */
    private String generatedMaxCoinCount;
    private String newCoinName;
    private String newCoinNameOwnerEmailHash;
    private String message;
    private String publicKey;
    private String publicKeyForDecryption;
    /**
     * extraJson holds JSON as plain text, so Gson writes it as one escaped string value rather
     * than a nested object; {"a":1} appears in the output as "{\"a\":1}".
     */
    private String extraJson;
    /**
     * Dates are stored as given text; no format is parsed or enforced, and expiryDate is not
     * compared with sendDate here.
     */
    private String sendDate;
    private String expiryDate;

    /**
     * Leaves every field null, so a transaction built this way and only partly filled by setters
     * produces JSON without the unset keys.
     */
    public Transaction() {
    }

    public Transaction(
            TransactionType type,
            String coinName,
            String coinNameEmailHash,
            String senderAccount,
            String receiverAccount,
            String amountToSend,
            String receiverAccountForFee,
            String feeCoin,
            String generatedMaxCoinCount,
            String newCoinName,
            String newCoinNameOwnerEmailHash,
            String message,
            String publicKey,
            String publicKeyForDecryption,
            String extraJson,
            String sendDate,
            String expiryDate) {
        this.type = type;
        // Worked example of the rule used for each string: "  ab\ncd  " is not empty, trims to
        // "ab\ncd", then loses the line feed and becomes "abcd". A whitespace-only "   " also ends
        // as "" because trimming empties it. Only \n is removed, so a \r inside the value
        // survives. Trimming runs before removal, so "a\n b" keeps its space and becomes "a b".
        this.coinName = coinName != null && !coinName.isEmpty() ? coinName.trim().replaceAll("\n", "") : "";
        this.coinNameEmailHash = coinNameEmailHash != null && !coinNameEmailHash.isEmpty() ? coinNameEmailHash.trim().replaceAll("\n", "") : "";
        this.senderAccount = senderAccount != null && !senderAccount.isEmpty() ? senderAccount.trim().replaceAll("\n", "") : "";
        this.receiverAccount = receiverAccount != null && !receiverAccount.isEmpty() ? receiverAccount.trim().replaceAll("\n", "") : "";
        this.amountToSend = amountToSend != null && !amountToSend.isEmpty() ? amountToSend.trim().replaceAll("\n", "") : "";
        this.receiverAccountForFee = receiverAccountForFee != null && !receiverAccountForFee.isEmpty() ? receiverAccountForFee.trim().replaceAll("\n", "") : "";
        this.feeCoin = feeCoin != null && !feeCoin.isEmpty() ? feeCoin.trim().replaceAll("\n", "") : "";
        this.generatedMaxCoinCount = generatedMaxCoinCount != null && !generatedMaxCoinCount.isEmpty() ? generatedMaxCoinCount.trim().replaceAll("\n", "") : "";
        this.newCoinName = newCoinName != null && !newCoinName.isEmpty() ? newCoinName.trim().replaceAll("\n", "") : "";
        this.newCoinNameOwnerEmailHash = newCoinNameOwnerEmailHash != null && !newCoinNameOwnerEmailHash.isEmpty() ? newCoinNameOwnerEmailHash.trim().replaceAll("\n", "") : "";
        // A multi-line message is joined with no separator: "hi\nthere" is stored as "hithere".
        this.message = message != null && !message.isEmpty() ? message.trim().replaceAll("\n", "") : "";
        this.publicKey = publicKey != null && !publicKey.isEmpty() ? publicKey.trim().replaceAll("\n", "") : "";
        this.publicKeyForDecryption = publicKeyForDecryption != null && !publicKeyForDecryption.isEmpty() ? publicKeyForDecryption.trim().replaceAll("\n", "") : "";
        this.extraJson = extraJson != null && !extraJson.isEmpty() ? extraJson.trim().replaceAll("\n", "") : "";
        this.sendDate = sendDate != null && !sendDate.isEmpty() ? sendDate.trim().replaceAll("\n", "") : "";
        this.expiryDate = expiryDate != null && !expiryDate.isEmpty() ? expiryDate.trim().replaceAll("\n", "") : "";
    }

    public TransactionType getType() {
        return type;
    }

    /**
     * Unlike the string setters, this stores the value as given, including null.
     */
    public void setType(TransactionType type) {
        this.type = type;
    }

    public String getCoinName() {
        return coinName;
    }

    /**
     * Each string setter reapplies the constructor's normalization, so values set after
     * construction follow the same rule and are never stored as null.
     */
    public void setCoinName(String coinName) {
        this.coinName = coinName != null && !coinName.isEmpty() ? coinName.trim().replaceAll("\n", "") : "";
    }

    public String getCoinNameEmailHash() {
        return coinNameEmailHash;
    }

    public void setCoinNameEmailHash(String coinNameEmailHash) {
        this.coinNameEmailHash = coinNameEmailHash != null && !coinNameEmailHash.isEmpty() ? coinNameEmailHash.trim().replaceAll("\n", "") : "";
    }

    public String getSenderAccount() {
        return senderAccount;
    }

    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount != null && !senderAccount.isEmpty() ? senderAccount.trim().replaceAll("\n", "") : "";
    }

    public String getReceiverAccount() {
        return receiverAccount;
    }

    public void setReceiverAccount(String receiverAccount) {
        this.receiverAccount = receiverAccount != null && !receiverAccount.isEmpty() ? receiverAccount.trim().replaceAll("\n", "") : "";
    }

    public String getAmountToSend() {
        return amountToSend;
    }

    public void setAmountToSend(String amountToSend) {
        this.amountToSend = amountToSend != null && !amountToSend.isEmpty() ? amountToSend.trim().replaceAll("\n", "") : "";
    }

    public String getReceiverAccountForFee() {
        return receiverAccountForFee;
    }

    public void setReceiverAccountForFee(String receiverAccountForFee) {
        this.receiverAccountForFee = receiverAccountForFee != null && !receiverAccountForFee.isEmpty() ? receiverAccountForFee.trim().replaceAll("\n", "") : "";
    }

    public String getFeeCoin() {
        return feeCoin;
    }

    public void setFeeCoin(String feeCoin) {
        this.feeCoin = feeCoin != null && !feeCoin.isEmpty() ? feeCoin.trim().replaceAll("\n", "") : "";
    }

    public String getGeneratedMaxCoinCount() {
        return generatedMaxCoinCount;
    }

    public void setGeneratedMaxCoinCount(String generatedMaxCoinCount) {
        this.generatedMaxCoinCount = generatedMaxCoinCount != null && !generatedMaxCoinCount.isEmpty() ? generatedMaxCoinCount.trim().replaceAll("\n", "") : "";
    }

    public String getNewCoinName() {
        return newCoinName;
    }

    public void setNewCoinName(String newCoinName) {
        this.newCoinName = newCoinName != null && !newCoinName.isEmpty() ? newCoinName.trim().replaceAll("\n", "") : "";
    }

    public String getNewCoinNameOwnerEmailHash() {
        return newCoinNameOwnerEmailHash;
    }

    public void setNewCoinNameOwnerEmailHash(String newCoinNameOwnerEmailHash) {
        this.newCoinNameOwnerEmailHash = newCoinNameOwnerEmailHash != null && !newCoinNameOwnerEmailHash.isEmpty() ? newCoinNameOwnerEmailHash.trim().replaceAll("\n", "") : "";
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message != null && !message.isEmpty() ? message.trim().replaceAll("\n", "") : "";
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Line feeds inside a key pasted across several lines are removed too, so the key is stored as
     * one unbroken line.
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey != null && !publicKey.isEmpty() ? publicKey.trim().replaceAll("\n", "") : "";
    }

    public String getPublicKeyForDecryption() {
        return publicKeyForDecryption;
    }

    public void setPublicKeyForDecryption(String publicKeyForDecryption) {
        this.publicKeyForDecryption = publicKeyForDecryption != null && !publicKeyForDecryption.isEmpty() ? publicKeyForDecryption.trim().replaceAll("\n", "") : "";
    }

    public String getExtraJson() {
        return extraJson;
    }

    public void setExtraJson(String extraJson) {
        this.extraJson = extraJson != null && !extraJson.isEmpty() ? extraJson.trim().replaceAll("\n", "") : "";
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate != null && !sendDate.isEmpty() ? sendDate.trim().replaceAll("\n", "") : "";
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate != null && !expiryDate.isEmpty() ? expiryDate.trim().replaceAll("\n", "") : "";
    }

    @Override
    public String toString() {
        // Prints every field, including both public keys and the message; the type appears under
        // its constant name, and fields still null print as "null".
        return "Transaction [type=" + type + ", coinName=" + coinName + ", coinNameEmailHash=" + coinNameEmailHash + ", senderAccount=" + senderAccount + ", receiverAccount=" + receiverAccount + ", amountToSend=" + amountToSend + ", receiverAccountForFee=" + receiverAccountForFee + ", feeCoin=" + feeCoin + ", generatedMaxCoinCount=" + generatedMaxCoinCount + ", newCoinName=" + newCoinName + ", newCoinNameOwnerEmailHash=" + newCoinNameOwnerEmailHash + ", message=" + message + ", publicKey=" + publicKey + ", publicKeyForDecryption=" + publicKeyForDecryption + ", extraJson=" + extraJson + ", sendDate=" + sendDate + ", expiryDate="
                + expiryDate + "]";
    }
}
