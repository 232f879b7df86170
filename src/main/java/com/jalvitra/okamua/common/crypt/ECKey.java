/*
 * Generates or loads secp256k1 keys with Bouncy Castle and uses them to sign and check messages,
 * to export the private key and the compressed public key, and to derive a 20-byte public-key
 * hash. The curve domain is built once and shared by every key. sha256 is also the hash behind
 * Base58's checksum.
 */
package com.jalvitra.okamua.common.crypt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * A key pair on the secp256k1 curve. Signatures cover the SHA-256 hash of the whole message.
 */
public class ECKey {
	private static final X9ECParameters CURVE_PARAMS = CustomNamedCurves.getByName("secp256k1");
	private static final ECDomainParameters CURVE = new ECDomainParameters(
			CURVE_PARAMS.getCurve(), CURVE_PARAMS.getG(), CURVE_PARAMS.getN(), CURVE_PARAMS.getH());
	private static final SecureRandom RANDOM = new SecureRandom();

	private final BigInteger priv;
	private final ECPoint pub;

	/** Creates a key pair with a random private key. */
	public ECKey() {
		BigInteger d;
		// Draws 256 random bits until the value lies in 1..n-1, the valid private-key range, so a
		// draw of zero or of n or more is thrown away.
		do {
			d = new BigInteger(256, RANDOM);
		} while (d.signum() == 0 || d.compareTo(CURVE.getN()) >= 0);
		priv = d;
		// normalize puts the point in affine form, so getEncoded gives one fixed encoding for it.
		pub = CURVE.getG().multiply(d).normalize();
	}

	private ECKey(BigInteger priv, ECPoint pub) {
		this.priv = priv;
		this.pub = pub;
	}

	/**
	 * The bytes are read as an unsigned big-endian number, and the public point is recomputed from
	 * that number.
	 */
	public static ECKey fromPrivate(byte[] privKeyBytes) {
		BigInteger d = new BigInteger(1, privKeyBytes);
		return new ECKey(d, CURVE.getG().multiply(d).normalize());
	}

	public static ECKey fromPublicOnly(byte[] pubKeyBytes) {
		// The point is decoded from its compressed or uncompressed encoding, and priv stays null,
		// so this key holds only its public half.
		return new ECKey(null, CURVE.getCurve().decodePoint(pubKeyBytes));
	}

	/** The private key as 32 bytes, big endian. */
	public byte[] getPrivKeyBytes() {
		// A short value is padded with leading zeros to exactly 32 bytes.
		return BigIntegers.asUnsignedByteArray(32, priv);
	}

	/** The public key as a compressed point. */
	public byte[] getPubKey() {
		return pub.getEncoded(true);
	}

	/** RIPEMD-160 of the SHA-256 of the public key. */
	public byte[] getPubKeyHash() {
		byte[] sha = sha256(getPubKey());
		RIPEMD160Digest ripemd = new RIPEMD160Digest();
		ripemd.update(sha, 0, sha.length);
		byte[] out = new byte[20];
		ripemd.doFinal(out, 0);
		return out;
	}

	public ECDSASignature doSign(byte[] message) {
		// HMacDSAKCalculator derives the nonce from the key and the hash with HMAC-SHA256, so
		// signing the same message with the same key always gives the same r and s.
		ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
		signer.init(true, new ECPrivateKeyParameters(priv, CURVE));
		BigInteger[] rs = signer.generateSignature(sha256(message));
		return new ECDSASignature(rs[0], rs[1]);
	}

	public boolean verify(byte[] message, ECDSASignature signature) {
		ECDSASigner signer = new ECDSASigner();
		signer.init(false, new ECPublicKeyParameters(pub, CURVE));
		return signer.verifySignature(sha256(message), signature.r, signature.s);
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class ECDSASignature {
		public final BigInteger r;
		public final BigInteger s;

		public ECDSASignature(BigInteger r, BigInteger s) {
			this.r = r;
			this.s = s;
		}

		/** The recovery byte v is not needed to verify against a known public key. */
		public static ECDSASignature fromComponents(byte[] r, byte[] s, byte v) {
			// r and s are read as unsigned big-endian numbers.
			return new ECDSASignature(new BigInteger(1, r), new BigInteger(1, s));
		}
	}
}
