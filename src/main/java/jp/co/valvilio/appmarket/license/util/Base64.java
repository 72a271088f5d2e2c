package jp.co.valvilio.appmarket.license.util;

/**
 * Base64 for keys, signatures and obfuscated values; line breaks in the text are allowed.
 */
public final class Base64 {

	private Base64() {}

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String source) throws Base64DecoderException {
		try {
			return java.util.Base64.getMimeDecoder().decode(source);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("invalid base64", e);
		}
	}
}
