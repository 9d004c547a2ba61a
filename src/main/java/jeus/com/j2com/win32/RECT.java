/*
 * Mirrors the Win32 RECT as four ints, left, top, right, bottom, 16 bytes; its descriptor string
 * gets a native token when the class loads.
 */
package jeus.com.j2com.win32;

import java.io.IOException;
import java.util.ArrayList;

import jeus.com.j2com.io.GenericStub;
import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.LittleEndianOutputStream;

/**
 * The Windows RECT structure, 16 bytes.
 */
public class RECT {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public static final String marshal = "16kkkk";
	public static final int token = GenericStub.registerCustomString(marshal);

	public void marshal(LittleEndianOutputStream out, ArrayList alDeferredBlocks) throws IOException {
		out.writeInt(left);
		out.writeInt(top);
		out.writeInt(right);
		out.writeInt(bottom);
	}

	/**
	 * Fills this instance in place, which is how PAINTSTRUCT.marshalOut updates its own rcPaint.
	 */
	public void marshalOut(LittleEndianInputStream in, ArrayList alDeferredBlocks) throws IOException {
		left = in.readInt();
		top = in.readInt();
		right = in.readInt();
		bottom = in.readInt();
	}
}
