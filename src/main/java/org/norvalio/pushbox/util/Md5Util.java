package org.norvalio.pushbox.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a byte array as lowercase hex, used as a map's file name.
 */
public class Md5Util {

	public static String toMd5(byte[] array) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(array);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
