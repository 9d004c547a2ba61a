/*
 * Decodes little-endian shorts and ints from byte arrays at a given offset.
 */
package jeus.com.j2com.io;

/**
 * Reads little-endian values from byte arrays.
 */
public class StructConverter {
	public static short bytesIntoShort(byte[] b, int offset) {
		return (short) ((b[offset] & 0xff) | (b[offset + 1] << 8));
	}

	public static int bytesIntoInt(byte[] b, int offset) {
		// The top byte needs no mask, since shifting it by 24 drops its sign bits: 01 00 00 80
		// gives 0x80000001.
		return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8) | ((b[offset + 2] & 0xff) << 16) | (b[offset + 3] << 24);
	}
}
