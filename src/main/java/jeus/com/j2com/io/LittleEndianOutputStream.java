/*
 * Writes values low byte first and counts every byte, so size() gives the length written even when
 * the underlying buffer is larger.
 */
package jeus.com.j2com.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values in the little-endian order of the native side.
 */
public class LittleEndianOutputStream extends FilterOutputStream {
	private int written;

	public LittleEndianOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Every other writer here goes through this method, and FilterOutputStream's array writes call
	 * it once per byte too, so written stays exact; out.write keeps only the low 8 bits of b.
	 */
	public void write(int b) throws IOException {
		out.write(b);
		written++;
	}

	public void writeByte(int v) throws IOException {
		write(v);
	}

	public void writeShort(int v) throws IOException {
		write(v);
		write(v >> 8);
	}

	public void writeInt(int v) throws IOException {
		writeShort(v);
		writeShort(v >> 16);
	}

	public void writeLong(long v) throws IOException {
		writeInt((int) v);
		writeInt((int) (v >> 32));
	}

	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/** a count of UTF-16 units, then the units; null is count -1 */
	public void writeStringUnicode(String s) throws IOException {
		if (s == null) {
			writeInt(-1);
			return;
		}
		// For "hi" this writes 02 00 00 00 68 00 69 00.
		writeInt(s.length());
		for (int i = 0; i < s.length(); i++) {
			writeShort(s.charAt(i));
		}
	}

	public void writeZeroBytes(int count) throws IOException {
		for (int i = 0; i < count; i++) {
			write(0);
		}
	}

	public int size() {
		return written;
	}
}
