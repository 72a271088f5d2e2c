/*
 * Digests a whole stream with a java.security.MessageDigest algorithm and gives the hash as
 * lowercase hex.
 */
package jp.co.valvilio.appmarket.common.java;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestAdapter {

	private final MessageDigest mDigest;
	
	public MessageDigestAdapter(String algorithm) throws NoSuchAlgorithmException {
		mDigest = MessageDigest.getInstance(algorithm);
	}
	
	/** ストリーム全体のハッシュを16進で返す */
	public String digest(InputStream is) throws IOException {
		byte[] buff = new byte[1024 * 8];
		int len;
		while((len = is.read(buff)) != -1){
			mDigest.update(buff, 0, len);
		}
		StringBuilder ret = new StringBuilder();
		for(byte b: mDigest.digest()){
			ret.append(String.format("%02x", b));
		}
		return ret.toString();
	}
	
}
