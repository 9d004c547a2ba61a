/*
 * Looks up a DLL export once and calls it with an int, two strings and an int. invoke writes the
 * arguments little-endian into a growable buffer. It then passes the native side the buffer, its
 * valid length and an instruction string.
 */
package jeus.com.j2com;

import java.io.IOException;

import jeus.com.j2com.io.GenericStub;
import jeus.com.j2com.io.LittleEndianOutputStream;
import jeus.com.j2com.io.NakedByteStream;
import jeus.com.j2com.io.StructConverter;

/**
 * A function exported by a DLL.
 */
public class FuncPtr {
	private int peer;

	public FuncPtr(String dll, String function) throws COMException {
		peer = Bootstrap.getProcAddress(dll, function);
	}

	public int getPeer() {
		return peer;
	}

	/** calls a function of (int, string, string, int), checking its result with ReturnFlags */
	public int invoke(int p1, String p2, String p3, int p4, int flags) throws COMException, IOException {
		NakedByteStream nbs = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbs);
		out.writeInt(p1);
		out.writeStringUnicode(p2);
		out.writeStringUnicode(p3);
		out.writeInt(p4);
		byte[] retval = GenericStub.win32Invoke(peer, "IGGI:T" + flags + ":", 16, out.size(), nbs.getInternalBuffer(), null);
		return StructConverter.bytesIntoInt(retval, 0);
	}
}
