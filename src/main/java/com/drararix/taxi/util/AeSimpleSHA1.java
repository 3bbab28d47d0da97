/*
 * Hashes the text's UTF-8 bytes with SHA-1 and writes each of the 20 digest bytes as two hex
 * digits.
 */
package com.drararix.taxi.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text, as 40 lower-case hex digits.
 */
public class AeSimpleSHA1 {

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			// %02x pads to two digits, so 0x0a gives "0a", and a negative byte such as -1 gives
			// "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
