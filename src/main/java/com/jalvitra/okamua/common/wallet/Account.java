package com.jalvitra.okamua.common.wallet;

import android.util.Base64;

import com.jalvitra.okamua.common.crypt.Base58;
import com.jalvitra.okamua.common.crypt.ECKey;

import java.math.BigInteger;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Account extends BaseAccount{
	private static final Logger logger = Logger.getLogger(Account.class);
	private final String SIGN_SPLITTER = "|||";

	/**
	 * SIMPLE CONSTRUCTOR
	 */
	public Account() {
	}
	/**
	 * CONSTRUCTOR
	 * @param isRandom true for creating Account with random PrivateKey.
	 */
	public Account(Boolean isRandom) {
		if(isRandom) createWithoutKey();
	}

	/**
	 * Create Account with random PrivateKey
	 */
	private void createWithoutKey() {
		ECKey eckey = new ECKey();
		//   get address
		byte[] netBytePub = eckey.getPubKeyHash();
		logger.info("Account, createWithoutKey, pubHash="+netBytePub);
		address = Base58.encodeChecked(0, netBytePub);
		logger.info("Account, createWithoutKey, address="+address);
		//get the byte private key
		bytePrivateKey = eckey.getPrivKeyBytes();
		logger.info("Account, createWithoutKey, bytePrivateKey="+bytePrivateKey.toString());
		//get the byte public key
		bytePublicKey = eckey.getPubKey();
		logger.info("Account, createWithoutKey, bytePublicKey="+bytePublicKey.toString());
		//base 64 the pkey format
		privateKey = Base64.encodeToString(bytePrivateKey, Base64.NO_WRAP);
		publicKey = Base64.encodeToString(bytePublicKey, Base64.NO_WRAP);
		logger.info("Account, createWithoutKey, publicKey="+publicKey);
	}

	/**
	 *
	 * @param strPrivateKey Private Key in Base64 string
	 */
	public void createWithPrivateKey(String strPrivateKey) {
		//base 64 the pkey format
		byte[] bytePrivateKeyIn = Base64.decode(strPrivateKey, Base64.NO_WRAP);

		ECKey eckey = ECKey.fromPrivate(bytePrivateKeyIn);
		//   get address
		byte[] netBytePub = eckey.getPubKeyHash();
		logger.info("Account, createWithPrivateKey, pubHash="+netBytePub);
		address = Base58.encodeChecked(0, netBytePub);
		logger.info("Account, createWithPrivateKey, address="+address);
		//get the byte private key
		bytePrivateKey = eckey.getPrivKeyBytes();
		logger.info("Account, createWithPrivateKey, bytePrivateKey="+bytePrivateKey.toString());
		//get the byte public key
		bytePublicKey = eckey.getPubKey();
		logger.info("Account, createWithPrivateKey, bytePublicKey="+bytePublicKey.toString());
		//base 64 the pkey format
		privateKey = Base64.encodeToString(bytePrivateKey, Base64.NO_WRAP);
		publicKey = Base64.encodeToString(bytePublicKey, Base64.NO_WRAP);
		logger.info("Account, createWithPrivateKey, publicKey="+publicKey);
	}

	/**
	 *
	 * @param strPublicKey the public key in base64 string
	 */
	public void createWithPublicKey(String strPublicKey){
		//base 64 the pkey format
		byte[] bytePublicKeyIn = Base64.decode(strPublicKey, Base64.NO_WRAP);

		ECKey eckey = ECKey.fromPublicOnly(bytePublicKeyIn);

		//get the byte public key
		byte[] netBytePub = eckey.getPubKeyHash();
		logger.info("Account, createWithPublicKey, pubHash="+netBytePub);
		address = Base58.encodeChecked(0, netBytePub);
		logger.info("Account, createWithPublicKey, address="+address);
		//base 64 the pkey format
		publicKey = Base64.encodeToString(bytePublicKeyIn, Base64.NO_WRAP);
		logger.info("Account, createWithPublicKey, publicKey="+publicKey);
	}

	/**
	 * Sign a message using the private key
	 * @param strPrivateKey the wallet private key
	 * @param message the message (json)
	 * @return signature is r+"|||"+s
	 */
	public String signWithPrivateKey(String strPrivateKey,String message){

		logger.info("Account, signWithPrivateKey, message="+message);
		//base 64 the pkey format
		byte[] bytePrivateKey = Base64.decode(strPrivateKey,Base64.NO_WRAP);
		ECKey eckey = ECKey.fromPrivate(bytePrivateKey);
		ECKey.ECDSASignature ecdsaSign = eckey.doSign(message.getBytes());

		return ecdsaSign.r.toString()+SIGN_SPLITTER+ecdsaSign.s.toString();
	}

	/**
	 * Verify a signature
	 * @param strPublicKey  the public key in Base64 string
	 * @param jsonMessage the message (json)
	 * @param fullSignature r+"|||"+s
	 * @return true/false
	 */
	public boolean verifyWithPublicKey( String strPublicKey,String jsonMessage, String fullSignature){

		logger.info("Account, verifyWithPublicKey, strPublicKey="+strPublicKey);
		logger.info("Account, verifyWithPublicKey, message="+jsonMessage);
		logger.info("Account, verifyWithPublicKey, fullSignature="+fullSignature);
		//base 64 the pkey format
		byte[] bytePublicKeyIn = Base64.decode(strPublicKey, Base64.NO_WRAP);
		ECKey eckey = ECKey.fromPublicOnly(bytePublicKeyIn);

		String[] signParts = fullSignature.trim().split(Pattern.quote(SIGN_SPLITTER));
		// A signature without the separator or with non-numeric parts is not a valid signature.
		if (signParts.length < 2 || !signParts[0].matches("\\d+") || !signParts[1].matches("\\d+")) {
			return false;
		}
		BigInteger r = new BigInteger(signParts[0]);
		BigInteger s = new BigInteger(signParts[1]);

		// Convert R and S into byte arrays
		byte[] byteR = r.toByteArray();
		byte[] byteS = s.toByteArray();

		ECKey.ECDSASignature ecdsaSign = ECKey.ECDSASignature.fromComponents(byteR, byteS,  (byte)28);

		boolean result = eckey.verify(jsonMessage.getBytes(),ecdsaSign);

		logger.info("Account, verifyWithPublicKey, result="+result);
		return result;
	}

}
