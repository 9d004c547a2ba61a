/*
 * Mirrors the Win32 PAINTSTRUCT: hdc, three BOOLs stored as 4-byte ints, the embedded RECT and 32
 * reserved bytes, giving 4+4+16+4+4+32 = 64 bytes. marshal and marshalOut walk the fields in the
 * same order.
 */
package jeus.com.j2com.win32;

import java.io.IOException;
import java.util.ArrayList;

import jeus.com.j2com.io.GenericStub;
import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.LittleEndianOutputStream;

/**
 * The Windows PAINTSTRUCT structure, 64 bytes.
 */
public class PAINTSTRUCT {
	public int hdc;
	public boolean fErase;
	public RECT rcPaint = new RECT();
	public boolean fRestore;
	public boolean fIncUpdate;
	/**
	 * Must stay 32 bytes long, because marshal writes its whole length and marshalOut reads
	 * exactly its length, so any other size breaks the 64-byte layout.
	 */
	public byte[] rgbReserved = new byte[32];

	public static final String marshal = "64kkkkkkkkkkkkkkkk";
	/**
	 * Registered once when the class loads.
	 */
	public static final int token = GenericStub.registerCustomString(marshal);

	public void marshal(LittleEndianOutputStream out, ArrayList alDeferredBlocks) throws IOException {
		out.writeInt(hdc);
		out.writeInt(fErase ? 1 : 0);
		rcPaint.marshal(out, alDeferredBlocks);
		out.writeInt(fRestore ? 1 : 0);
		out.writeInt(fIncUpdate ? 1 : 0);
		out.write(rgbReserved);
	}

	public void marshalOut(LittleEndianInputStream in, ArrayList alDeferredBlocks) throws IOException {
		hdc = in.readInt();
		fErase = in.readInt() != 0;
		rcPaint.marshalOut(in, alDeferredBlocks);
		fRestore = in.readInt() != 0;
		fIncUpdate = in.readInt() != 0;
		for (int i = 0; i < rgbReserved.length; i++) {
			rgbReserved[i] = in.readByte();
		}
	}
}
