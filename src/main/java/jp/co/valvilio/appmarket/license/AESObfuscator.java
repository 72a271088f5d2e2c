package jp.co.valvilio.appmarket.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.valvilio.appmarket.license.util.Base64;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

/**
 * Obfuscates stored values with AES (GCM) under a key derived by PBKDF2 from the application and
 * device ids and a salt. The value's key name is authenticated with it, so a value read under
 * another key, or changed, is refused.
 */
public class AESObfuscator {
	
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private final SecretKey mSecret;
	
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			mSecret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("AES key", e);
		}
	}
	
	public String obfuscate(String original, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, key);
			byte[] sealed = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encode(out);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("obfuscate", e);
		}
	}
	
	/** @throws GeneralSecurityException when the value was written under another key or changed */
	public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
		byte[] in;
		try {
			in = Base64.decode(obfuscated);
		} catch (Base64DecoderException e) {
			throw new GeneralSecurityException(e);
		}
		if (in.length <= IV_LENGTH) {
			throw new GeneralSecurityException("too short");
		}
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(in, 0, iv, 0, IV_LENGTH);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv, key);
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
	
	private Cipher cipher(int mode, byte[] iv, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, mSecret, new GCMParameterSpec(128, iv));
		cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
		return cipher;
	}
}
