package jp.co.valvilio.appmarket.license.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the market's SHA1withRSA signatures against the app's public key.
 */
public final class SignatureVerifier {

	private SignatureVerifier() {}

	/**
	 * @param encodedPublicKey base64 of an X.509 RSA public key
	 * @throws IllegalArgumentException when the key does not decode
	 */
	public static PublicKey publicKey(String encodedPublicKey) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(encodedPublicKey)));
		} catch (Base64DecoderException | GeneralSecurityException e) {
			throw new IllegalArgumentException("invalid public key", e);
		}
	}

	/** False also for a missing or malformed signature. */
	public static boolean verifies(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			return false;
		}
	}
}
