/*
 * Holds the result of a transaction-list lookup as plain data: a final coin value plus a list of
 * SubTransaction entries. Each entry keeps a TransactionType and eleven string fields for
 * addresses, coin name, amounts, fee, generated maximum, message, three timestamps and state.
 * Every string passes through the same rule in the constructor and in its setter, so null becomes
 * an empty string and a string field never reads back as null.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.details;

import com.jalvitra.okamua.common.core.TransactionType;

import java.util.List;

public class ReturnTransactionListData{

    /**
     * Stored as given, with no null-to-empty rule, unlike the entry fields.
     */
    private String finalCoin;
    /**
     * The list reference is kept, not copied, so the caller's later edits to it are visible here.
     */
    private List<SubTransaction> subTransactionList;


    public String getFinalCoin() {
        return finalCoin;
    }

    public void setFinalCoin(String finalCoin) {
        this.finalCoin = finalCoin;
    }

    /**
     * Only constructor, so both values must be supplied up front; either may be null.
     */
    public ReturnTransactionListData(final List<SubTransaction> subTransactionList,
                                     final String finalCoin) {
        this.subTransactionList = subTransactionList;
        this.finalCoin = finalCoin;
    }

    public List<SubTransaction> getSubTransactionList() {
        return subTransactionList;
    }

    public void setSubTransactionList(List<SubTransaction> subTransactionList) {
        this.subTransactionList = subTransactionList;
    }


    /**
     * Amounts and timestamps stay strings; nothing in this class parses or validates them, so
     * their format is whatever the producer supplies.
     */
    public static class SubTransaction {

        /**
         * The one field not normalised; it can be null.
         */
        private TransactionType transactionType;
        private String senderAddress;
        private String receiverAddress;
        private String coinName;
        private String coins;
        private String fee;

        private String generatedMaxCoins;

        private String message;
        private String sendDateTime;
        private String endDateTime;
        private String expiryDateTime;
        private String state;

        /**
         * Arguments follow the field order, with generatedMaxCoins between fee and message;
         * because all but the first are Strings, swapping two of them still compiles.
         */
        public SubTransaction(final TransactionType transactionType,
                              final String senderAddress,
                              final String receiverAddress,
                              final String coinName,
                              final String coins,
                              final String fee,
                              final String generatedMaxCoins,
                              final String message,
                              final String sendDateTime,
                              final String endDateTime,
                              final String expiryDateTime,
                              final String state) {
            this.transactionType = transactionType;
            // Pattern used for every string field: null and empty both become an empty string, so
            // a null sender gives "" and a sender of "A1" stays "A1".
            this.senderAddress = senderAddress == null || senderAddress.isEmpty() ? "" : senderAddress;
            this.receiverAddress = receiverAddress == null || receiverAddress.isEmpty() ? "" : receiverAddress;
            this.coinName = coinName == null || coinName.isEmpty() ? "" : coinName;
            this.coins = coins == null || coins.isEmpty() ? "" : coins;
            this.fee = fee == null || fee.isEmpty() ? "" : fee;
            this.generatedMaxCoins = generatedMaxCoins == null || generatedMaxCoins.isEmpty() ? "" : generatedMaxCoins;
            this.message = message == null || message.isEmpty() ? "" : message;
            this.sendDateTime = sendDateTime == null || sendDateTime.isEmpty() ? "" : sendDateTime;
            this.endDateTime = endDateTime == null || endDateTime.isEmpty() ? "" : endDateTime;
            this.expiryDateTime = expiryDateTime == null || expiryDateTime.isEmpty() ? "" : expiryDateTime;
            this.state = state == null || state.isEmpty() ? "" : state;
        }

        public TransactionType getTransactionType() {
            return transactionType;
        }

        /**
         * Accepts null with no substitute, so callers of getTransactionType must handle null.
         */
        public void setTransactionType(TransactionType transactionType) {
            this.transactionType = transactionType;
        }

        public String getSenderAddress() {
            return senderAddress;
        }

        public void setSenderAddress(String senderAddress) {
            // Setters repeat the constructor's rule, keeping the no-null guarantee after
            // construction; setSenderAddress(null) followed by getSenderAddress() returns "".
            this.senderAddress = senderAddress == null || senderAddress.isEmpty() ? "" : senderAddress;
        }

        public String getReceiverAddress() {
            return receiverAddress;
        }

        public void setReceiverAddress(String receiverAddress) {
            this.receiverAddress = receiverAddress == null || receiverAddress.isEmpty() ? "" : receiverAddress;
        }

        public String getCoinName() {
            return coinName;
        }

        public void setCoinName(String coinName) {
            this.coinName = coinName == null || coinName.isEmpty() ? "" : coinName;
        }

        public String getCoins() {
            return coins;
        }

        public void setCoins(String coins) {
            this.coins = coins == null || coins.isEmpty() ? "" : coins;
        }

        public String getFee() {
            return fee;
        }

        public void setFee(String fee) {
            this.fee = fee == null || fee.isEmpty() ? "" : fee;
        }

        public String getGeneratedMaxCoins() {
            return generatedMaxCoins;
        }

        /**
         * Also normalised: setGeneratedMaxCoins(null) stores "" rather than a zero, since no
         * numeric default is applied.
         */
        public void setGeneratedMaxCoins(String generatedMaxCoins) {
            this.generatedMaxCoins = generatedMaxCoins == null || generatedMaxCoins.isEmpty() ? "" : generatedMaxCoins;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message == null || message.isEmpty() ? "" : message;
        }

        public String getSendDateTime() {
            return sendDateTime;
        }

        public void setSendDateTime(String sendDateTime) {
            this.sendDateTime = sendDateTime == null || sendDateTime.isEmpty() ? "": sendDateTime;
        }

        public String getEndDateTime() {
            return endDateTime;
        }

        public void setEndDateTime(String endDateTime) {
            this.endDateTime = endDateTime == null || endDateTime.isEmpty() ? "" : endDateTime;
        }

        public String getExpiryDateTime() {
            return expiryDateTime;
        }

        public void setExpiryDateTime(String expiryDateTime) {
            this.expiryDateTime = expiryDateTime == null || expiryDateTime.isEmpty() ? "" : expiryDateTime;
        }

        public String getState() {
            return state;
        }

        /**
         * Same rule for state: a null or empty state reads back as "", so one isEmpty check covers
         * both cases.
         */
        public void setState(String state) {
            this.state = state == null || state.isEmpty() ? "" : state;
        }
    }

}
