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

	public void marshal(LittleEndianOutputStream jdis, ArrayList alDeferredBlocks) throws IOException {
		jdis.writeInt(hwnd);
		jdis.writeInt(message);
		jdis.writeInt(wParam);
		jdis.writeInt(lParam);
		jdis.writeInt(time);
		jdis.writeInt(ptX);
		jdis.writeInt(ptY);
	}

	public void marshalOut(LittleEndianInputStream jdus, ArrayList alDeferredBlocks) throws IOException {
		hwnd = jdus.readInt();
		message = jdus.readInt();
		wParam = jdus.readInt();
		lParam = jdus.readInt();
		time = jdus.readInt();
		ptX = jdus.readInt();
		ptY = jdus.readInt();
	}
}
