/*
 * Creates an elliptic-curve key pair on construction, plus a SHA512withECDSA Signature already
 * initialized for signing with its private key. getDataSigned feeds a UTF-8 message into that
 * shared Signature and returns the signature bytes. sign() resets the Signature to its state just
 * after initSign, so one instance can sign message after message. Because the Signature keeps
 * state between update and sign, calls on one instance must not overlap. Failures during setup and
 * signing are logged and printed rather than thrown.
 */
package com.jalvitra.okamua.common.crypt;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.log4j.Logger;

public class ECDSAKeyGenerator {

	private static final Logger logger = Logger.getLogger(ECDSAKeyGenerator.class);
	
	private PrivateKey privateKey = null;
	private PublicKey publicKey = null;
	private Signature dsa = null;
	
	/**
	 * A 256-bit key size; the provider picks the curve that matches it.
	 */
	private final int KEY_SIZE = 256;
	public ECDSAKeyGenerator() {
		init();
	}
	
	/**
	 * The order matters: createSignature needs the keys and returns early when either one is null.
	 */
	private void init() {
		generateKeyPair();
		createSignature();
	}
	
	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public PublicKey getPublicKey() {
		return this.publicKey;
	}
	
	public Signature getSignature() {
		return this.dsa;
	}

	/**
	 * If a getInstance call fails, the exception is logged and the variable stays null. A null
	 * keyPairGenerator then makes initialize throw NullPointerException out of the constructor.
	 */
	private void generateKeyPair() {
		KeyPairGenerator keyPairGenerator = null;
		SecureRandom random = null;
		
		try{
			keyPairGenerator = KeyPairGenerator.getInstance("EC");
		}catch (NoSuchAlgorithmException e) {
			logger.error("ECDSAKeyGenerator, generateKeyPair, NoSuchAlgorithmException e1=" + e.getMessage());
			e.printStackTrace();
		}
		
		try{
			random = SecureRandom.getInstance("SHA1PRNG");
		}catch (NoSuchAlgorithmException e) {
			logger.error("ECDSAKeyGenerator, generateKeyPair, NoSuchAlgorithmException e2=" + e.getMessage());
			e.printStackTrace();
		}
		
		keyPairGenerator.initialize(KEY_SIZE, random);
		KeyPair pair = keyPairGenerator.generateKeyPair();
		this.privateKey = pair.getPrivate();
		this.publicKey = pair.getPublic();
	}
	
	private void createSignature() {
		// The guard keeps initSign from running without keys; dsa then stays null.
		if(this.privateKey == null || this.publicKey == null) return;
		
		try {
			this.dsa = Signature.getInstance("SHA512withECDSA");
		} catch (NoSuchAlgorithmException e) {
			logger.error("ECDSAKeyGenerator, createSignature, NoSuchAlgorithmException e1=" + e.getMessage());
			e.printStackTrace();
		}
		
		try {
			this.dsa.initSign(privateKey);
		} catch (InvalidKeyException e) {
			logger.error("ECDSAKeyGenerator, createSignature, InvalidKeyException e2=" + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Each call uses up the Signature's pending data: sign() returns it to the freshly initialized
	 * state, so bytes from one message never mix into the next. Example: "abc" adds 3 bytes, and a
	 * 256-bit key gives a signature of about 70 bytes.
	 */
	public byte[] getDataSigned(String message) {
		byte[] messageBytes = null;
		byte[] sig = null;
		
		try {
		
			messageBytes = message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("ECDSAKeyGenerator, getDataSigned, UnsupportedEncodingException e1=" + e.getMessage());
			e.printStackTrace();
		}
		
		try {
			dsa.update(messageBytes);
		} catch (SignatureException e) {
			logger.error("ECDSAKeyGenerator, getDataSigned, SignatureException e2=" + e.getMessage());
			e.printStackTrace();
		}
		
		try {
			sig = dsa.sign();
		} catch (SignatureException e) {
			logger.error("ECDSAKeyGenerator, getDataSigned, SignatureException e3=" + e.getMessage());
			e.printStackTrace();
		}
		
		// BigInteger with signum 1 reads the bytes as unsigned, so the logged hex is never
		// negative; leading zero bytes do not appear in it.
		logger.debug("getDataSigned, Signature: " + new BigInteger(1, sig).toString(16));
		return sig;
	}
	
	
}
