/*
 * Holds an address and its keys, as bytes and as strings, for subclasses to set. toString prints
 * only the address and the public key.
 */
package com.jalvitra.okamua.common.wallet;

public class BaseAccount {
	protected String address;
	protected byte[] bytePrivateKey;
	protected byte[] bytePublicKey;
	protected String privateKey;
	protected String publicKey;

	public String getAddress() {
		return address;
	}
	public String getPrivateKey() {
		return privateKey;
	}
	public String getPublicKey() {
		return publicKey;
	}

	@Override
	public String toString() {
		return "address=" + address + ",publicKey=" + publicKey;
	}
}
