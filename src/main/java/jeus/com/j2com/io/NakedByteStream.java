package jeus.com.j2com.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its buffer without a copy.
 */
public class NakedByteStream extends ByteArrayOutputStream {
	/** the buffer itself: it may be longer than size() */
	public byte[] getInternalBuffer() {
		return buf;
	}
}
