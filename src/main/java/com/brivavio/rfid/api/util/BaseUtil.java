/*
 * Gives C-style byte operations that each act on only the first len bytes: formatting them as hex,
 * copying them with the destination named first, and comparing them. An array shorter than len
 * throws an index exception; nothing is padded.
 */
package com.brivavio.rfid.api.util;

/**
 * Byte helpers in the style of the C calls the reader code was written with.
 */
public class BaseUtil {

	/**
	 * Hex of the first len bytes, upper case, no separators: {0x12, 0xAB} gives "12AB".
	 */
	public static String getHexString(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// The mask turns each byte into 0 to 255, so 0xAB prints as AB and every byte gives
			// exactly two digits.
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	public static void memcpy(byte[] dst, int dstOffset, byte[] src, int srcOffset, int len) {
		System.arraycopy(src, srcOffset, dst, dstOffset, len);
	}

	public static void memcpy(byte[] dst, byte[] src, int len) {
		memcpy(dst, 0, src, 0, len);
	}

	/**
	 * True where the first len bytes of a and b are equal.
	 */
	public static boolean memcmp(byte[] a, byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}
}
