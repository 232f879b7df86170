/*
 * Holds an Account plus two string fields, accountHash and accountInfoDBID, as plain properties;
 * the fields are protected so subclasses may assign them directly, and no accessor validates,
 * copies or derives a value.
 */
package com.jalvitra.okamua.common.wallet;

import org.apache.log4j.Logger;

public class BaseWallet {
	private static final Logger logger = Logger.getLogger(BaseWallet.class);

	protected Account account;
	protected String accountHash;
	protected String accountInfoDBID;

	/**
	 * GETTER AND SETTER
	 */
	public Account getAccount() {
		return account;
	}
	public void setAccount(Account account) {
		this.account = account;
	}
	public String getAccountHash() {
		return accountHash;
	}
	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}
	public String getAccountInfoDBID() {
		return accountInfoDBID;
	}
	public void setAccountInfoDBID(String accountInfoDBID) {
		this.accountInfoDBID = accountInfoDBID;
	}

}
