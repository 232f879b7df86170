/*
 * Wraps RSA with PKCS#1 v1.5 padding in ECB mode for byte arrays, Base64 text and files, and
 * rebuilds RSA keys from encoded bytes. Private keys are read from a file path or a byte array and
 * parsed as PKCS#8, and public keys the same way as X.509 SubjectPublicKeyInfo. The resulting Key
 * goes to encryptText, decryptText, encryptFile or decryptFile. All four run through the private
 * encrypt and decrypt helpers, which build a fresh Cipher on each call, so calls share no cipher
 * state. Every member is static and the class holds no mutable state.
 */
package com.jalvitra.okamua.common.crypt;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;

public class ACEncrpyt{

	private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
	private static final Logger logger = Logger.getLogger(ACEncrpyt.class);
	
	public static byte[] getBytesFromKeyFile(String fileName) throws Exception {
		return Files.readAllBytes(new File(fileName).toPath());
    }
	
	/**
	 * Expects DER-encoded PKCS#8 bytes, not PEM text; KeyFactory throws InvalidKeySpecException
	 * when the bytes do not parse as an RSA private key.
	 */
	public static PrivateKey getPrivate(byte[] keyBytes) throws Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(spec);
    }	

	public static PrivateKey getPrivateKeyByPrivateKeyData(byte[] privateKeyData) throws Exception {
        return getPrivate(privateKeyData);
    }	

	/**
	 * Expects DER-encoded X.509 bytes, the form PublicKey.getEncoded returns for RSA keys, so
	 * bytes from ACKeyGenerator.getPublicKeyEncoded parse back here.
	 */
	public static PublicKey getPublic(byte[] keyBytes) throws Exception {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    public static PublicKey getPublicKeyByPublicKeyData(byte[] publicKeyData) throws Exception {
        return getPublic(publicKeyData);
    }
    
	/**
	 * One RSA doFinal with PKCS#1 padding takes at most the modulus length minus 11 bytes: for a
	 * 2048-bit key that is 256 - 11 = 245 bytes, and longer content fails. Every exception is
	 * wrapped in an unchecked IllegalArgumentException, so the checked exceptions that callers
	 * declare do not come from here.
	 */
	private static byte[] encrypt(byte[] content, Key key) {
		try {
			Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
			cipher.init(Cipher.ENCRYPT_MODE, key);			
			return cipher.doFinal(content);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException("Encrypt failed!=>" + ex.getMessage(), ex);
		}
	}

	/**
	 * Input must be exactly one RSA block, 256 bytes for a 2048-bit key. A wrong key or altered
	 * data fails the padding check and is rethrown as IllegalArgumentException with the cause
	 * attached.
	 */
	private static byte[] decrypt(byte[] content, Key key) {
		try {
			Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
			cipher.init(Cipher.DECRYPT_MODE, key);
	        return cipher.doFinal(content);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException("Decrypt failed!" + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Reads the whole file at once, so the file must hold raw DER bytes; the byte[] overload does
	 * the parsing.
	 */
	public static PrivateKey getPrivate(String fileName) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(fileName).toPath());
		return getPrivate(keyBytes); 
    }	
	
	public static PublicKey getPublic(String fileName) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(fileName).toPath());
		return getPublic(keyBytes); 
    }
 
	/**
	 * Encrypts with the private key, so decryptFile with the matching public key recovers the
	 * content; the target file is overwritten, not appended to.
	 */
	public static void encryptFile(byte[] content, File file, PrivateKey key) throws IOException, GeneralSecurityException {
		writeToFile(file, encrypt(content, key));
	}


	/**
	 * content is ciphertext already held in memory, not read from a file; the recovered plaintext
	 * is what gets written to file.
	 */
	public static void decryptFile(byte[] content, File file, PublicKey key) throws IOException, GeneralSecurityException {		
		writeToFile(file, decrypt(content, key));
	}

	/**
	 * FileOutputStream truncates any existing file, and try-with-resources closes the stream even
	 * when write throws.
	 */
	private static void writeToFile(File output, byte[] toWrite)
			throws IllegalBlockSizeException, BadPaddingException, IOException {
		try (FileOutputStream fos = new FileOutputStream(output)) {
			fos.write(toWrite);
			fos.flush();
		}
	}

	/**
	 * Encrypt a String with the given RSA key
	 * 
	 * @param msg
	 *            String to be encypted
	 * @param key
	 *            The RSA key
	 * @return Base64 String of encrypted text
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeyException 
	 */
	public static String encryptText(String msg, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		// Example: "hi" becomes 2 UTF-8 bytes, a 2048-bit key turns them into 256 cipher bytes,
		// and NO_WRAP Base64 gives one 344-character line with no newlines.
		return Base64.encodeToString(encrypt(msg.getBytes("UTF-8"), key), Base64.NO_WRAP);
	}

	/**
	 * Decrypt text using the given RSA key
	 * 
	 * @param msg
	 *            encrypted text in Base64 format
	 * @param key
	 *            The RSA key
	 * @return String of decrypted text
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeyException 
	 */
	public static String decryptText(String msg, Key key) throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
		// Decoding uses the same NO_WRAP flag as encryptText. Malformed Base64 makes Base64.decode
		// throw IllegalArgumentException before any cipher work starts.
		byte[] result = decrypt(Base64.decode(msg, Base64.NO_WRAP), key);
        return new String(result, "UTF-8");
	}
	
	public static byte[] getFileInBytes(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            // The array is sized from f.length() before reading, and the int cast means the file
            // size must fit in an int.
            byte[] fbytes = new byte[(int) f.length()];
            // readFully reads until the array is full and throws EOFException on a short file.
            new DataInputStream(fis).readFully(fbytes);
            return fbytes;
        }
    }
	
}
