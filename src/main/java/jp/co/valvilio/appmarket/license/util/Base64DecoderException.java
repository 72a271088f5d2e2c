package jp.co.valvilio.appmarket.license.util;

/**
 * Thrown when a base64 text does not decode.
 */
public class Base64DecoderException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
