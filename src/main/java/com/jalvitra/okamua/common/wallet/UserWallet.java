package com.jalvitra.okamua.common.wallet;

import com.jalvitra.okamua.common.util.SHA512HashUtil;

import org.apache.log4j.Logger;

public class UserWallet extends BaseWallet{
	private static final Logger logger = Logger.getLogger(UserWallet.class);

	private Long userID;
	
	/**
	 * 
	 * Default Constructor
	 */
	public UserWallet(){
	}
	
	/**
	 * Constructor
	 * @param accountHashSalt A cumstom input to improve security level
	 * @param accountNum the accountNum of the user (Unique)
	 * @param isPrivateKeyIn true/false Note: true- pkey, false-pubkey
	 * @param keyIn the key in Base64 string
	 */
	public UserWallet(String accountHashSalt, Long accountNum, boolean isPrivateKeyIn, String keyIn){
		logger.debug("UserWallet, userID="+accountNum);
		userID = accountNum;
		account = new Account();
		if(isPrivateKeyIn){
			account.createWithPrivateKey(keyIn);
		}else {
			account.createWithPublicKey(keyIn);
		}
		logger.debug("UserWallet, account.getAddress="+account.getAddress());
		//CREATE ACCOUNT HASH
		String hashInput = "accountNum="+Long.toString(accountNum)+","+account.toString();
		logger.debug("UserWallet, hashInput="+hashInput);
		accountHash = SHA512HashUtil.getHash(accountHashSalt,hashInput);
	}
	
	/**
	 * GETTER SETTER
	 */
	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}
	
}
