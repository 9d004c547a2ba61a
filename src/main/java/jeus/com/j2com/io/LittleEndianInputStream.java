/*
 * Reads little-endian integers, floats and length-prefixed UTF-16 strings. It builds each wider
 * value from two narrower reads, low half first, and throws EOFException when the stream ends
 * mid-value.
 */
package jeus.com.j2com.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what LittleEndianOutputStream writes.
 */
public class LittleEndianInputStream extends FilterInputStream {
	public LittleEndianInputStream(InputStream in) {
		super(in);
	}

	public byte readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return (byte) b;
	}

	public short readShort() throws IOException {
		return (short) ((readByte() & 0xff) | (readByte() << 8));
	}

	public int readInt() throws IOException {
		// The low half is masked so its sign does not spill into the top bits: bytes FF FF 01 00
		// give 0x0001FFFF, not -1.
		return (readShort() & 0xffff) | (readShort() << 16);
	}

	public long readLong() throws IOException {
		return (readInt() & 0xffffffffL) | ((long) readInt() << 32);
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public String readStringUnicode() throws IOException {
		int len = readInt();
		// Any negative count gives null, not only -1.
		if (len < 0) {
			return null;
		}
		char[] units = new char[len];
		for (int i = 0; i < len; i++) {
			units[i] = (char) readShort();
		}
		return new String(units);
	}
}
