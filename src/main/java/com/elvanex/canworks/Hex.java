/*
 * Turns a byte array into lowercase hex text for log lines, two digits per byte with the high
 * nibble first; a null array gives "null".
 */
package com.elvanex.canworks;

/**
 * Hex text of byte arrays for log lines.
 */
public class Hex {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encodeHex(byte[] data) {
		if (data == null) return "null";
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask after the shift drops the sign bits, so a byte 0xA5 gives 'a' instead of a
			// negative index.
			out[i * 2] = DIGITS[(data[i] >> 4) & 0xf];
			out[i * 2 + 1] = DIGITS[data[i] & 0xf];
		}
		return new String(out);
	}
}
