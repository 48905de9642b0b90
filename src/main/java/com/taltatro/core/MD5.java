/*
 * Turns a string into the lower-case hex MD5 of its UTF-8 bytes, which image caching uses as a
 * file name.
 */
package com.taltatro.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 生成字符串的MD5值，用作图片缓存文件名
 */
public class MD5 {

	/**
	 * Returns the 32-digit lower-case hex MD5 of the string's UTF-8 bytes.
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes each byte unsigned and %02x pads it to two digits, so
				// the 16 digest bytes always give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
