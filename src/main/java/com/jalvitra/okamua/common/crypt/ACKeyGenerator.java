/*
 * Generates 2048-bit RSA key pairs and converts keys to and from encoded bytes and key files. The
 * constructor prepares the generator, and createKeys must run before the getters, since the key
 * fields stay null until then. The encoded getters dereference those fields.
 * getRecoveredPrivateKey and getRecoveredPublicKey parse bytes back into keys and return null
 * instead of throwing when parsing fails. writeToFile stores bytes only when the target path does
 * not exist yet.
 */
package com.jalvitra.okamua.common.crypt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.log4j.Logger;

public class ACKeyGenerator {

	private static final Logger logger = Logger.getLogger(ACKeyGenerator.class);
	public static final String KEY_ALGORITHM = "RSA"; 

	public static final Integer KEY_LENGTH = 2048;

	private KeyPair pair;
	private PrivateKey privateKey;
	private PublicKey publicKey;
	/**
	 * Set up once in the constructor and reused, so each createKeys call draws a new pair.
	 */
	private KeyPairGenerator keyGen;

	public ACKeyGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
		this.keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);		
		this.keyGen.initialize(KEY_LENGTH);
	}

	/**
	 * Replaces all three key fields together, so the getters always return keys from the same
	 * pair.
	 */
	public void createKeys() {
		this.pair = this.keyGen.generateKeyPair();
		this.privateKey = pair.getPrivate();
		this.publicKey = pair.getPublic();
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public PublicKey getPublicKey() {
		return this.publicKey;
	}
	
	/**
	 * Returns PKCS#8 DER bytes, which getRecoveredPrivateKey and ACEncrpyt.getPrivate accept.
	 */
	public byte[] getPrivateKeyEncoded() {
		return this.privateKey.getEncoded();
	}

	public byte[] getPublicKeyEncoded() {
		return this.publicKey.getEncoded();
	}

	/**
	 * Callers must check for null, because any failure is printed and swallowed here.
	 */
	public PrivateKey getRecoveredPrivateKey(byte[] privateKey) {
		PrivateKey restoredPrivate = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
	        PKCS8EncodedKeySpec specPrivate = new PKCS8EncodedKeySpec(privateKey);
	        restoredPrivate = keyFactory.generatePrivate(specPrivate);
			// Only the key type is logged, never the key material
			logger.info("private key : " + restoredPrivate.getAlgorithm());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return restoredPrivate;
	}

	/**
	 * Takes X.509 DER bytes such as those from getPublicKeyEncoded; a parse failure is printed and
	 * null is returned.
	 */
	public PublicKey getRecoveredPublicKey(byte[] pubKey) {
		PublicKey restoredPublic = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			X509EncodedKeySpec specPublic = new X509EncodedKeySpec(pubKey);
			restoredPublic = keyFactory.generatePublic(specPublic);
			logger.info("public key : " + restoredPublic);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return restoredPublic;
	}

	/**
	 * An existing file is left untouched. Otherwise mkdirs creates the missing parent directories
	 * first, and a null parent means a bare file name in the working directory.
	 */
	public void writeToFile(String path, byte[] keyBytes) throws IOException {
		File f = new File(path);
		
		if (!f.exists()) {
			File parent = f.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(keyBytes);
				fos.flush();
			}
		}

	}
}
