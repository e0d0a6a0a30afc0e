/*
 * Derives AES-256 keys with SHA-256 and passes every symmetric operation through crypt, which
 * prefixes a fresh IV when encrypting and strips it, checking the GCM tag, when decrypting.
 * plainKey hashes only the user name, while secureKey first mixes in a per-install random secret.
 * String methods use Base64 without line breaks; the stream methods move the raw bytes of a
 * serialized object. A value opens only with the same form and the same user name it was encrypted
 * with.
 */
package com.belrito.android.xsilibrary.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the app stores about an account (AES-GCM, Base64 text: a 12-byte IV, then the
 * ciphertext). The plain form (encrypt / decrypt(username, ..) / decode) is keyed by the user
 * name alone; the secure form (encryptSecure, decryptSecure, the account password, the
 * encrypted streams) also by a random secret kept in this install's private preferences.
 * getPublicKey hands out the public half of an RSA key pair kept there under an alias,
 * decryptWithPrivateKey opens what was encrypted with it.
 */
public final class StorageCipher {
	/**
	 * Preference file holding the install secret and the RSA keys, which are stored under
	 * rsa_public_ and rsa_private_ followed by the alias.
	 */
	private static final String PREFS = "storage_cipher";
	/**
	 * Holds the Base64 form of the 32 random bytes that secureKey mixes into every secure key; if
	 * this entry is lost, earlier secure values no longer decrypt.
	 */
	private static final String SECRET = "secret";

	private StorageCipher() {
	}

	/**
	 * A null value gives null; any failure is rethrown unchecked as IllegalStateException.
	 */
	public static String encrypt(Context context, String username, String value) {
		try {
			return encrypt(plainKey(username), value);
		} catch (Exception e) {
			throw new IllegalStateException("AES-GCM unavailable", e);
		}
	}

	/** null when the value doesn't decrypt. */
	public static String decrypt(String username, String value) {
		// Null or empty input comes back unchanged. A wrong user name, altered text or bad Base64
		// makes decoding or the GCM check throw, which is turned into null.
		try {
			return decrypt(plainKey(username), value);
		} catch (Exception e) {
			return null;
		}
	}

	/** The plain form's decrypt for a last try: null when the value doesn't decrypt. */
	public static String decode(String username, String value) {
		return decrypt(username, value);
	}

	/**
	 * Same contract as encrypt, but the key also depends on the install secret, which is created
	 * on the first call.
	 */
	public static String encryptSecure(Context context, String username, String value) {
		try {
			return encrypt(secureKey(context, username), value);
		} catch (Exception e) {
			throw new IllegalStateException("AES-GCM unavailable", e);
		}
	}

	/**
	 * Unlike the plain decrypt, failures are not caught: a tag mismatch or bad input reaches the
	 * caller as an exception.
	 */
	public static String decryptSecure(Context context, String username, String value) throws Exception {
		return decrypt(secureKey(context, username), value);
	}

	/**
	 * The overload decides the key: passing a context selects the secure key, while
	 * decrypt(username, value) uses the plain one, so text from encryptSecure opens only through
	 * this form.
	 */
	public static String decrypt(Context context, String username, String value) throws Exception {
		return decryptSecure(context, username, value);
	}

	/**
	 * Each call draws a new IV, so encrypting the same password twice gives two different texts
	 * that both decrypt to it.
	 */
	public static String encryptForNewAccount(Context context, String username, String password) {
		return encryptSecure(context, username, password);
	}

	public static String encryptForUpdate(Context context, String username, String password) {
		return encryptSecure(context, username, password);
	}

	/**
	 * Serializes into memory, encrypts all the bytes as one GCM message and writes the IV and
	 * ciphertext raw; the output stream is left open.
	 */
	public static void writeEncrypted(Context context, String username, Object value, OutputStream out) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(value);
		oos.close();
		out.write(crypt(Cipher.ENCRYPT_MODE, secureKey(context, username), bytes.toByteArray()));
	}

	/**
	 * Buffers the whole stream before decrypting, because the GCM tag at the end must pass before
	 * doFinal returns any plaintext; deserialization starts only after that.
	 */
	public static Object readEncrypted(Context context, String username, InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		byte[] plain = crypt(Cipher.DECRYPT_MODE, secureKey(context, username), bytes.toByteArray());
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(plain));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	/**
	 * Synchronized so that concurrent first calls for one alias cannot both generate and store
	 * different pairs; later calls decode the stored public key.
	 */
	public static synchronized PublicKey getPublicKey(Context context, String alias) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String stored = prefs.getString("rsa_public_" + alias, null);
		if (stored == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			stored = encodeToString(pair.getPublic().getEncoded());
			prefs.edit().putString("rsa_public_" + alias, stored)
					.putString("rsa_private_" + alias, encodeToString(pair.getPrivate().getEncoded())).apply();
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(stored, Base64.NO_WRAP)));
	}

	/** Decrypts what was encrypted (RSA, PKCS#1, Base64) with the public key of this alias. */
	public static synchronized String decryptWithPrivateKey(Context context, String alias, String value) throws Exception {
		String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("rsa_private_" + alias, null);
		// The padding must match the encrypting side's RSA PKCS#1 v1.5; with this 2048-bit key
		// each ciphertext is 256 bytes.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(stored, Base64.NO_WRAP))));
		return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	public static String encodeToString(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	private static String encrypt(byte[] key, String value) throws Exception {
		if (value == null) {
			return null;
		}
		return encodeToString(crypt(Cipher.ENCRYPT_MODE, key, value.getBytes(StandardCharsets.UTF_8)));
	}

	private static String decrypt(byte[] key, String value) throws Exception {
		// TextUtils.isEmpty covers both null and "", so either comes back unchanged without
		// touching the cipher.
		if (TextUtils.isEmpty(value)) {
			return value;
		}
		return new String(crypt(Cipher.DECRYPT_MODE, key, Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	/**
	 * The encrypted layout is IV, ciphertext, then a 16-byte tag: 5 bytes of UTF-8 become 12 + 5 +
	 * 16 = 33 bytes, which Base64 turns into 44 characters.
	 */
	private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		if (mode == Cipher.ENCRYPT_MODE) {
			// GCM needs a different IV for each message under one key, so a fresh random IV is
			// drawn on every call.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			cipher.init(mode, spec, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(data);
			byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			return out;
		}
		// Takes the IV from the first 12 bytes and decrypts the rest; input shorter than 12 bytes
		// makes GCMParameterSpec throw IllegalArgumentException.
		cipher.init(mode, spec, new GCMParameterSpec(128, data, 0, 12));
		return cipher.doFinal(data, 12, data.length - 12);
	}

	private static byte[] plainKey(String username) throws Exception {
		// SHA-256 yields 32 bytes, an AES-256 key; String.valueOf turns a null user name into the
		// text "null" before hashing.
		return MessageDigest.getInstance("SHA-256").digest(String.valueOf(username).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Synchronized, and written with commit, so the secret is created once and is on disk before
	 * anything is encrypted with it. The key is SHA-256 over the secret's bytes followed by the
	 * UTF-8 bytes of the user name.
	 */
	private static synchronized byte[] secureKey(Context context, String username) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String secret = prefs.getString(SECRET, null);
		if (secret == null) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			secret = encodeToString(random);
			prefs.edit().putString(SECRET, secret).commit();
		}
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(Base64.decode(secret, Base64.NO_WRAP));
		return digest.digest(String.valueOf(username).getBytes(StandardCharsets.UTF_8));
	}
}
