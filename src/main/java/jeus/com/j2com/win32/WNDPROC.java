package jeus.com.j2com.win32;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jeus.com.j2com.WinFuncPtr;
import jeus.com.j2com.io.GenericStub;
import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.LittleEndianOutputStream;
import jeus.com.j2com.io.NakedByteStream;

/**
 * A <tt>WNDPROC</tt> represents the callback entry point of some window. Subclasses implement
 * <tt>call(int, int, int, int)</tt>; the four native arguments are read from the callback buffer
 * and the result is written back as the return value.
 */
public abstract class WNDPROC extends WinFuncPtr {
	
	public static final String marshal = "4IIII:I:";
	public static final int token = GenericStub.registerCustomString(marshal);
	
	protected byte[] call(byte[] inbuf, Object[] outbufrefs) throws IOException
	{
		// The buffer must hold at least 16 bytes, or readInt fails.
		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(inbuf));
		// in has four 4-byte params

		final int retval = call(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		
		NakedByteStream nbsReturnPValue = new NakedByteStream();
		// The reply is exactly one little-endian int, 4 bytes.
		new LittleEndianOutputStream(nbsReturnPValue).writeInt(retval);
		return nbsReturnPValue.getInternalBuffer();
	}
	
	/** Override in a child class. */
	public abstract int call(int hWnd, int Msg, int wParam, int lParam) throws IOException;
}
