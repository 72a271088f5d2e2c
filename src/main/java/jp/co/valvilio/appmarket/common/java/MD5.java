/*
 * Hashes a string by encoding it as UTF-8 and passing it as a stream to a MessageDigestAdapter
 * built for MD5.
 */
package jp.co.valvilio.appmarket.common.java;

import java.io.ByteArrayInputStream;

/**
 * MD5
 */
public class MD5 {
	
	/** ハッシュ化 */
	public static String hash(String input) throws Exception{
		MessageDigestAdapter md5Adapter = new MessageDigestAdapter("MD5");
		return md5Adapter.digest(new ByteArrayInputStream(input.getBytes("UTF-8")));
	}
	
}
