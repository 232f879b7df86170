/*
 * Encrypts and decrypts text and files with an asymmetric key pair, handing key loading and cipher
 * work to ACEncrpyt and key creation to ACKeyGenerator. Keys come either from key file paths or
 * from Base64 key text passed in directly. Text longer than one cipher call can take is cut by
 * getTextSegments into fixed-width slices. Each slice is processed on its own, and the results are
 * collected into a list or joined into one string. Failures are caught and logged or printed
 * rather than thrown, so callers see them only as a null, an empty or partial list or string, or
 * an output file that may never have been written.
 */
package com.jalvitra.okamua.common.util;

import android.util.Base64;

import com.jalvitra.okamua.common.crypt.ACEncrpyt;
import com.jalvitra.okamua.common.crypt.ACKeyGenerator;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

//AC = Asymmetric Cryptography
public class ACKeyUtil {
	private static final Logger logger = Logger.getLogger(ACKeyUtil.class);

	//This is max length to use RSA for encryption
	private static final int ENCRYPT_MAX_LEN = 122;
	
	//This is max length to use RSA for decryption
	private static final int DECRYPT_MAX_LEN = 344;
	
	/**
	 * Generates a new key pair and writes each encoded key to its own path. Only algorithm,
	 * provider and I/O errors are caught, and they are only logged, so a caller cannot tell from
	 * the return whether either file was written.
	 */
	public static void createPublicPrivateKey(String strPublicKeyFile, String strPrivateKeyFile) {
		try {
			ACKeyGenerator acKeyGenerator = new ACKeyGenerator();
			acKeyGenerator.createKeys();
			acKeyGenerator.writeToFile(strPublicKeyFile, acKeyGenerator.getPublicKeyEncoded());
			acKeyGenerator.writeToFile(strPrivateKeyFile, acKeyGenerator.getPrivateKeyEncoded());		
			
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			logger.error(e.getMessage());
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Reads the whole file at strPath through ACEncrpyt. Any failure is printed and yields null
	 * instead of an exception, so callers must check for null.
	 */
	public static byte[] getFileInBytes(String strPath) {
		logger.info("getFileInBytes, strPath="+strPath);
		
		File file = new File(strPath);
		byte[] fileData = null;
		try {
			fileData = ACEncrpyt.getFileInBytes(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileData;
	}

	/**
	 * Encrypts one piece of text with a private key given as Base64 text rather than a file. It
	 * returns null if decoding the key, building it or encrypting fails. The long-message variants
	 * call this once per slice, which means the key is decoded again for every slice.
	 */
	public static String encryptWithPrivateKeyData(String strPrivateKeyData, String stringToEncrypt) {
		logger.info("encryptWithPrivateKeyData, msg=<hidden>");
		String encrypted_msg=null;
		
		try {
			// The key text is Base64 and is decoded to the raw encoded key bytes that ACEncrpyt
			// turns into a PrivateKey.
			byte[] privateKeyBytes = Base64.decode(strPrivateKeyData, Base64.NO_WRAP);
			
			encrypted_msg = ACEncrpyt.encryptText(stringToEncrypt, ACEncrpyt.getPrivateKeyByPrivateKeyData(privateKeyBytes));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("encryptWithPrivateKeyData, encrypted_msg="+encrypted_msg);
		return encrypted_msg;	
	}

	/**
	 * Counterpart of encryptWithPrivateKeyData: decodes the Base64 public key text and decrypts
	 * one slice. It returns null on any failure.
	 */
	public static String decryptWithPublicKeyData(String strPublicKeyData, String encryptedMessage) {
		logger.info("decryptWithPublicKeyData, encryptedMsg="+encryptedMessage);
		String decrypted_msg=null;
		
		try {
			byte[] publicKeyBytes = Base64.decode(strPublicKeyData, Base64.NO_WRAP);
			decrypted_msg = ACEncrpyt.decryptText(encryptedMessage, ACEncrpyt.getPublicKeyByPublicKeyData(publicKeyBytes));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("decryptWithPublicKeyData, decrypted_msg=<hidden>");
		return decrypted_msg;
	}

	/**
	 * Encrypts text of any length with Base64 private key text, one ENCRYPT_MAX_LEN slice at a
	 * time, and returns the encrypted slices in order. A slice that fails to encrypt does not stop
	 * the loop, because encryptWithPrivateKeyData catches its own error; that slice adds a null to
	 * the list at its position.
	 */
	public static List<String> encryptLongMessageWithPrivateKeyData(String strPrivateKeyData, String longMessage) {
		logger.info("encryptLongMessageWithPrivateKeyData, longMsg=<hidden>");
		List<String> output = new ArrayList<String>();
		
		String text = null;
		String encrypted_msg = null;
		
		try {
			// getTextSegments is computed here only to get the slice count, and again in each pass
			// to pick slice i. Both calls cut the same text the same way, so the indexes agree.
			int nNumSegments = getTextSegments(longMessage, ENCRYPT_MAX_LEN).length;
			for( int i=0; i<nNumSegments; i++) {
				encrypted_msg = "";
				
				text = getTextSegments(longMessage, ENCRYPT_MAX_LEN)[i];
				encrypted_msg = encryptWithPrivateKeyData(strPrivateKeyData, text);
				
				logger.info("encryptLongMessageWithPrivateKeyData, text=<hidden>");
				logger.info("encryptLongMessageWithPrivateKeyData, encrypted_msg="+encrypted_msg);
				
				output.add(encrypted_msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("encryptLongMessageWithPrivateKeyData, encrypted_msg="+encrypted_msg);
		return output;
	}

	/**
	 * Decrypts a string of joined encrypted slices by cutting it every DECRYPT_MAX_LEN characters.
	 * The result is correct only if every encrypted slice has exactly that width, because the
	 * joined form has no separators. A failed slice adds a null, and the loop continues.
	 */
	public static List<String> decryptLongMessageWithPublicKeyData(String strPublicKeyData, String encryptedLongMessage) {
		logger.info("decryptLongMessageWithPublicKeyData, encryptedLongMsg="+encryptedLongMessage);
		List<String> output = new ArrayList<String>();
		
		String text = null;
		String decrypted_msg = null;
		
		try {
			int nNumSegments = getTextSegments(encryptedLongMessage, DECRYPT_MAX_LEN).length;
			for( int i=0; i<nNumSegments; i++) {
				decrypted_msg = "";
				
				text = getTextSegments(encryptedLongMessage, DECRYPT_MAX_LEN)[i];
				decrypted_msg = decryptWithPublicKeyData(strPublicKeyData,  text);
				
				logger.info("decryptLongMessageWithPublicKeyData, text="+text);
				logger.info("decryptLongMessageWithPublicKeyData, decrypted_msg=<hidden>");
				
				output.add(decrypted_msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("decryptLongMessageWithPublicKeyData, e="+e.getMessage());
		}
		logger.info("decryptLongMessageWithPublicKeyData, decrypted_msg=<hidden>");
		return output;
	}
	
	/**
	 * Joins the encrypted slices with no separator, so decryption can split them again only by
	 * their fixed width. Returns an empty string when nothing was encrypted or a slice failed.
	 */
	public static String encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(String strPrivateKeyData, String longMessage) {
		logger.info("encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData, privateKeyData=<hidden>");
		logger.info("encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData, encryptedLongMsg=<hidden>");
		StringBuilder sb = new StringBuilder();
		
		try {
			List<String> list = encryptLongMessageWithPrivateKeyData(strPrivateKeyData, longMessage);
			
			for(String msg : list) {
				logger.info("encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData, msg="+msg);
				// A null slice marks a failed encryption. The builder is emptied and the loop
				// stops, so a caller never receives a partly encrypted string; this is where the
				// empty-string result comes from.
				if (msg == null) {
					sb.setLength(0);
					break;
				}
				sb.append(msg);
			}
			list.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		String result = sb.toString();
		logger.info("encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData, result="+result);
		return result;
	}

	/**
	 * Decrypts each slice and joins the results back in their original order. Returns an empty
	 * string when a slice fails to decrypt.
	 */
	public static String decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKeyData(String strPublicKeyData, String encryptedLongMessage) {
		logger.info("decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKeyData, publicKeyData="+strPublicKeyData);
		logger.info("decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKeyData, encryptedLongMsg="+encryptedLongMessage);
		StringBuilder sb = new StringBuilder();
		
		try {
			List<String> list = decryptLongMessageWithPublicKeyData(strPublicKeyData, encryptedLongMessage);
			
			for(String msg : list) {
				logger.info("decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKeyData, msg=<hidden>");
				// As on the encrypting side, a single null slice discards everything already
				// joined, so a partial plaintext is never returned.
				if (msg == null) {
					sb.setLength(0);
					break;
				}
				sb.append(msg);
			}
			list.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		String result = sb.toString();
		logger.info("decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKeyData, result=<hidden>");
		return result;
	}
	
	/**
	 * Loads the private key from a file path and encrypts one piece of text. It returns null on
	 * any failure.
	 */
	public static String encryptWithPrivateKey(String privateKeyFile, String stringToEncrypt) {
		logger.info("encryptWithPrivateKey, msg=<hidden>");

		String encrypted_msg=null;
		try {
			encrypted_msg = ACEncrpyt.encryptText(stringToEncrypt, ACEncrpyt.getPrivate(privateKeyFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("encryptWithPrivateKey, encrypted_msg="+encrypted_msg);
		return encrypted_msg;
	}

	/**
	 * Loads the public key from a file path and decrypts one piece of text. It returns null on any
	 * failure.
	 */
	public static String decryptWithPublicKey(String publicKeyFile, String encryptedMessage) {
		logger.info("decryptWithPublicKey, encryptedMsg="+encryptedMessage);
		logger.info("decryptWithPublicKey, publicKeyPath="+publicKeyFile);
		
		String decrypted_msg=null;
		try {
			decrypted_msg = ACEncrpyt.decryptText(encryptedMessage, ACEncrpyt.getPublic(publicKeyFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("decryptWithPublicKey, decrypted_msg=<hidden>");
		return decrypted_msg;
	}

	/**
	 * Reads the whole input file into memory and writes its encryption to outputFile. The File is
	 * returned even when reading, key loading or encryption failed, so it may be missing or stale.
	 */
	public static File encryptWithPrivateKey(String privateKeyFile, String strInputFile, String strOutputFile) {
		logger.info("encryptWithPrivateKey, strInputFile="+strInputFile);
		logger.info("encryptWithPrivateKey, strOutputFile="+strOutputFile);

		File inputFile = new File(strInputFile);
		File outputFile= new File(strOutputFile);
	
		try {
			PrivateKey privateKey = ACEncrpyt.getPrivate(privateKeyFile);
			ACEncrpyt.encryptFile(ACEncrpyt.getFileInBytes(inputFile), outputFile, privateKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("encryptWithPrivateKey, outputFile="+outputFile.getAbsolutePath());
		return outputFile;
	}

	/**
	 * Mirror of the file encryption using the public key. The output File is returned whether or
	 * not decryption succeeded.
	 */
	public static File decryptWithPublicKey(String publicKeyFile, String strInputFile, String strOutputFile) {
		logger.info("decryptWithPublicKey, strInputFile="+strInputFile);
		logger.info("decryptWithPublicKey, strOutputFile="+strOutputFile);
		
		File inputFile = new File(strInputFile);
		File outputFile= new File(strOutputFile);
		
		try {
			PublicKey publicKey = ACEncrpyt.getPublic(publicKeyFile);
			ACEncrpyt.decryptFile(ACEncrpyt.getFileInBytes(inputFile), outputFile, publicKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("decryptWithPublicKey, outputFile="+outputFile.getAbsolutePath());
		
		return outputFile;
	}
	
	/**
	 * Encrypts with the public key, the reverse direction of encryptWithPrivateKey. Output from
	 * this method is meant for decryptWithPrivateKey.
	 */
	public static String encryptWithPublicKey(String publicKeyFile, String stringToEncrypt) {
		logger.info("encryptWithPublicKey, msg=<hidden>");
		
		String encrypted_msg=null;
		try {
			encrypted_msg = ACEncrpyt.encryptText(stringToEncrypt, ACEncrpyt.getPublic(publicKeyFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("encryptWithPublicKey, encrypted_msg="+encrypted_msg);
		return encrypted_msg;
	}

	/**
	 * Decrypts text produced by encryptWithPublicKey using the private key file. It returns null
	 * on failure.
	 */
	public static String decryptWithPrivateKey(String privateKeyFile, String encryptedMessage) {
		logger.info("decryptWithPrivateKey, encryptedMsg="+encryptedMessage);
		
		String decrypted_msg=null;
		try {
			decrypted_msg = ACEncrpyt.decryptText(encryptedMessage, ACEncrpyt.getPrivate(privateKeyFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("decryptWithPrivateKey, decrypted_msg=<hidden>");
		return decrypted_msg;
	}

	/**
	 * Returns the ceiling of txtLength / max_length, and 0 for an empty length. For example, 250
	 * with 122 gives 250/122 = 2 with remainder 6, so 3 slices, while exactly 244 gives 2.
	 */
	private static int calcSegments(int txtLength, int max_length) {
		if(txtLength<=0) {
			return 0;
		}
		
		if( txtLength%max_length ==0 ) {
			return txtLength/max_length;
		}
		return txtLength/max_length + 1;
	}
	
	/**
	 * Cuts text into consecutive slices of max_length characters, with the last slice taking
	 * whatever is left. For example, 250 characters at 122 give [0,122), [122,244) and [244,250).
	 * A null text throws on length().
	 */
	private static String[] getTextSegments(String text, int max_length) {
		String[] segments = null;
		int txtLength = text.length();
		int nSegments = calcSegments(txtLength, max_length);
		segments = new String[nSegments];
		
		for( int i=0;i<nSegments-1;i++) {
			segments[i] = text.substring(i*max_length, i*max_length+max_length);
		}
		// The last slice is cut separately because it may be shorter than max_length. Its end is
		// text.length() rather than a full width, which would run past the end of the string.
		segments[nSegments-1] = text.substring((nSegments-1)*max_length, text.length());
		
		return segments;
	}

	/**
	 * File-key variant of encryptLongMessageWithPrivateKeyData. The key is loaded once before the
	 * loop. An exception in any slice ends the loop, so the list holds only the slices encrypted
	 * before it and contains no null marker.
	 */
	public static List<String> encryptLongMessageWithPrivateKey(String privateKeyFile, String stringToEncrypt) {
		logger.info("encryptLongMessageWithPrivateKey, longMsg=<hidden>");
		List<String> output = new ArrayList<String>();
		
		String text = null;
		String encrypted_msg = null;
		try {
			// If the key file cannot be loaded, nothing is encrypted and an empty list is
			// returned.
			PrivateKey privateKey = ACEncrpyt.getPrivate(privateKeyFile);
			int nNumSegments = getTextSegments(stringToEncrypt, ENCRYPT_MAX_LEN).length;
			for( int i=0; i<nNumSegments; i++) {
				text = getTextSegments(stringToEncrypt, ENCRYPT_MAX_LEN)[i];
				encrypted_msg = ACEncrpyt.encryptText(text, privateKey);
				logger.info("encryptLongMessageWithPrivateKey, text=<hidden>");
				logger.info("encryptLongMessageWithPrivateKey, encrypted_msg="+encrypted_msg);
				output.add(encrypted_msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("encryptLongMessageWithPrivateKey, encrypted_msg="+encrypted_msg);
		return output;
	}

	/**
	 * Same slicing as encryptLongMessageWithPrivateKey, but with the public key loaded once from
	 * its file.
	 */
	public static List<String> encryptLongMessageWithPublicKey(String publicKeyFile, String longString) {
		logger.info("encryptLongMessageWithPublicKey, longMsg=<hidden>");
		List<String> output = new ArrayList<String>();
		
		String text = null;
		String encrypted_msg = null;
		try {
			PublicKey publicKey = ACEncrpyt.getPublic(publicKeyFile);
			int nNumSegments = getTextSegments(longString, ENCRYPT_MAX_LEN).length;
			for( int i=0; i<nNumSegments; i++) {
				text = getTextSegments(longString, ENCRYPT_MAX_LEN)[i];
				encrypted_msg = ACEncrpyt.encryptText(text, publicKey);
				logger.info("encryptLongMessageWithPublicKey, text=<hidden>");
				logger.info("encryptLongMessageWithPublicKey, encrypted_msg="+encrypted_msg);
				output.add(encrypted_msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("encryptLongMessageWithPublicKey, encrypted_msg="+encrypted_msg);
		return output;
	}

	/**
	 * Cuts the joined ciphertext every DECRYPT_MAX_LEN characters and decrypts each slice with the
	 * public key loaded once. An exception ends the loop with only the earlier slices in the list.
	 */
	public static List<String> decryptLongMessageWithPublicKey(String publicKeyFile, String encryptedLongMessage) {
		logger.info("decryptLongMessageWithPublicKey, encryptedLongMsg="+encryptedLongMessage);
		List<String> output = new ArrayList<String>();
		
		String text = null;
		String decrypted_msg = null;
		try {
			PublicKey publicKey = ACEncrpyt.getPublic(publicKeyFile);
			int nNumSegments = getTextSegments(encryptedLongMessage, DECRYPT_MAX_LEN).length;
			for( int i=0; i<nNumSegments; i++) {
				text = getTextSegments(encryptedLongMessage, DECRYPT_MAX_LEN)[i];
				decrypted_msg = ACEncrpyt.decryptText(text, publicKey);
				logger.info("decryptLongMessageWithPublicKey, text="+text);
				logger.info("decryptLongMessageWithPublicKey, decrypted_msg=<hidden>");
				output.add(decrypted_msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("decryptLongMessageWithPublicKey, decrypted_msg=<hidden>");
		return output;
	}

	/**
	 * Private-key counterpart of decryptLongMessageWithPublicKey, with the same fixed-width cut
	 * and the same early stop on error.
	 */
	public static List<String> decryptLongMessageWithPrivateKey(String privateKeyFile, String encryptedLongMessage) {
		logger.info("decryptLongMessageWithPrivateKey, encryptedLongMsg="+encryptedLongMessage);
		
		List<String> output = new ArrayList<String>();
		
		String text = null;
		String decrypted_msg = null;
		try {
			PrivateKey privateKey = ACEncrpyt.getPrivate(privateKeyFile);
			int nNumSegments = getTextSegments(encryptedLongMessage, DECRYPT_MAX_LEN).length;
			for( int i=0; i<nNumSegments; i++) {
				text = getTextSegments(encryptedLongMessage, DECRYPT_MAX_LEN)[i];
				decrypted_msg = ACEncrpyt.decryptText(text, privateKey);
				logger.info("decryptLongMessageWithPrivateKey, text="+text);
				logger.info("decryptLongMessageWithPrivateKey, decrypted_msg=<hidden>");
				output.add(decrypted_msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.info("decryptLongMessageWithPrivateKey, decrypted_msg=<hidden>");
		return output;
	}
	
	/**
	 * Joins the encrypted slices from encryptLongMessageWithPrivateKey with no separator. Unlike
	 * the key-data variant, there is no null check, so a failure part way leaves only the slices
	 * before it in the result.
	 */
	public static String encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKey(String privateKeyFile, String longMessage) {
		logger.info("encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKey, privateKeyPath="+privateKeyFile);
		logger.info("encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKey, encryptedLongMsg=<hidden>");
		StringBuilder sb = new StringBuilder();
		
		try {
			List<String> list = encryptLongMessageWithPrivateKey(privateKeyFile, longMessage);
			
			for(String msg : list) {
				logger.info("encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKey, msg="+msg);
				sb.append(msg);
			}
			list.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String result = sb.toString();
		logger.info("encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKey, result="+result);
		return result;
	}
	
	/**
	 * Decrypts the fixed-width slices and concatenates the plaintext pieces in order. A failure
	 * part way through returns the text decrypted so far, not an empty string.
	 */
	public static String decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKey(String publicKeyFile, String encryptedLongMessage) {
		logger.info("decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKey, publicKeyPath="+publicKeyFile);
		logger.info("decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKey, encryptedLongMsg="+encryptedLongMessage);
		StringBuilder sb = new StringBuilder();
		
		try {
			List<String> list = decryptLongMessageWithPublicKey(publicKeyFile, encryptedLongMessage);
			
			for(String msg : list) {
				logger.info("decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKey, msg=<hidden>");
				sb.append(msg);
			}
			list.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		String result = sb.toString();
		logger.info("decryptFromOneLongEncryptedStringToOneLongMessageWithPublicKey, result=<hidden>");
		return result;
	}
}
