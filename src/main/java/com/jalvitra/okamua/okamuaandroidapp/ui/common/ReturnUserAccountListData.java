/*
 * Carries a set of user accounts as plain mutable data: one account string for the attestor, a
 * coin name, a final QR code string, and a list of SubUserAccount entries, each with its own
 * address, coin amount, QR code and coin name. Every value is a String kept exactly as handed in;
 * nothing is parsed, checked or defaulted, so unset fields stay null.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.common;

import java.util.List;

public class ReturnUserAccountListData {

    private String accountForAttestor;
    /**
     * Holds the list reference passed to the constructor or setter, so later changes the caller
     * makes to that list show through getSubUserAccountList.
     */
    private List<SubUserAccount> subUserAccountList;
    private String coinName;
    private String finalQrCode;


    /**
     * Leaves all four fields null until the setters are called.
     */
    public ReturnUserAccountListData(){}

    public ReturnUserAccountListData(final String accountForAttestor,
                                     final List<SubUserAccount> subUserAccountList,
                                     final String coinName,
                                     final String finalQrCode) {
        this.accountForAttestor = accountForAttestor;
        this.subUserAccountList = subUserAccountList;
        this.coinName = coinName;
        this.finalQrCode = finalQrCode;
    }

    public String getAccountForAttestor() {
        return accountForAttestor;
    }

    public String getCoinName() {
        return coinName;
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName;
    }

    public String getFinalQrCode() {
        return finalQrCode;
    }

    public void setFinalQrCode(String finalQrCode) {
        this.finalQrCode = finalQrCode;
    }

    public void setAccountForAttestor(String accountForAttestor) {
        this.accountForAttestor = accountForAttestor;
    }

    public List<SubUserAccount> getSubUserAccountList() {
        return subUserAccountList;
    }

    public void setSubUserAccountList(List<SubUserAccount> subUserAccountList) {
        this.subUserAccountList = subUserAccountList;
    }

    /**
     * Static nested class, so entries can be built without an outer instance; its coinName is
     * stored separately from the outer coinName and nothing keeps the two in step.
     */
    public static class SubUserAccount{
        private String accountAddress;
        private String coins;
        private String qrCode;
        private String coinName;


        /**
         * Unlike the transaction entries, null or empty arguments are stored as given here.
         */
        public SubUserAccount(String accountAddress,
                              String coins,
                              String qrCode,
                              String coinName) {
            this.accountAddress = accountAddress;
            this.coins = coins;
            this.qrCode =qrCode;
            this.coinName = coinName;
        }

        public String getAccountAddress() {
            return accountAddress;
        }

        public void setAccountAddress(String accountAddress) {
            this.accountAddress = accountAddress;
        }

        public String getCoins() {
            return coins;
        }

        public void setCoins(String coins) {
            this.coins = coins;
        }

        public String getQrCode() {
            return qrCode;
        }

        public void setQrCode(String qrCode) {
            this.qrCode = qrCode;
        }

        public String getCoinName() {
            return coinName;
        }

        public void setCoinName(String coinName) {
            this.coinName = coinName;
        }
    }

}
