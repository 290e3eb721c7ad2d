/*
 * Returns the MD5 digest of a string's UTF-8 bytes, hex-encoded as 32 lowercase characters.
 */
package com.renrovio.utility.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	// 32 位小写 MD5
	public static String md5_32_lower(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				// The 0xff mask stops negative bytes from sign-extending, and %02x pads each byte,
				// so 0x0a becomes "0a" and 16 bytes give 32 characters.
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			// The checked exception is rethrown unchecked, because every Java platform must
			// support MD5.
			throw new RuntimeException(e.getMessage());
		}
	}
}
