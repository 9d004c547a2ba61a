/*
 * Holds a Win32 MSG as seven ints, written and read in the same order so the 28 bytes match the
 * native layout; ptX and ptY carry the message's point.
 */
package jeus.com.j2com.win32;

import java.io.IOException;
import java.util.ArrayList;

import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.LittleEndianOutputStream;

/**
 * The Windows MSG structure, 28 bytes.
 */
public class MSG {
	public int hwnd;
	public int message;
	public int wParam;
	public int lParam;
	public int time;
	public int ptX;
	public int ptY;

	public void marshal(LittleEndianOutputStream out, ArrayList alDeferredBlocks) throws IOException {
		out.writeInt(hwnd);
		out.writeInt(message);
		out.writeInt(wParam);
		out.writeInt(lParam);
		out.writeInt(time);
		out.writeInt(ptX);
		out.writeInt(ptY);
	}

	/**
	 * Overwrites the fields in place, so one instance can be refilled on each pass of a message
	 * loop.
	 */
	public void marshalOut(LittleEndianInputStream in, ArrayList alDeferredBlocks) throws IOException {
		hwnd = in.readInt();
		message = in.readInt();
		wParam = in.readInt();
		lParam = in.readInt();
		time = in.readInt();
		ptX = in.readInt();
		ptY = in.readInt();
	}
}
