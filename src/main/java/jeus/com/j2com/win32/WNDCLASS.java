package jeus.com.j2com.win32;

import java.io.IOException;
import java.util.ArrayList;

import jeus.com.j2com.io.GenericStub;
import jeus.com.j2com.io.LittleEndianOutputStream;

/**
 * The Windows WNDCLASS structure used when registering new classes.
 */
public class WNDCLASS {
	public int style;
	public WNDPROC lpfnWndProc;
	public int cbClsExtra;
	public int cbWndExtra;
	public int hInstance;
	public int hIcon;
	public int hCursor;
	public int hbrBackground;
	public String lpszMenuName;
	public String lpszClassName;
	
	/**
	 * Built during class initialization from WNDPROC.token, so WNDPROC is registered before this
	 * descriptor.
	 */
	public static final String marshal = new StringBuffer().append("40k").append('T').append('2').append('.').append(WNDPROC.token).append("kkkkkkGG").toString();
	
	public static final int token = GenericStub.registerCustomString(marshal);
	
	public void marshal(LittleEndianOutputStream out, ArrayList alDeferredBlocks) throws IOException {
		out.writeInt(style);
		// The fixed part is ten four-byte slots: eight ints plus eight zero bytes, 40 bytes in
		// all.
		out.writeInt(0);
			// placeholder for lpfnWndProc, which is passed in the deferred list instead
		final int iLpfnWndProcIndex = alDeferredBlocks.size();
		alDeferredBlocks.add( lpfnWndProc );
		out.writeInt(cbClsExtra);
		out.writeInt(cbWndExtra);
		out.writeInt(hInstance);
		out.writeInt(hIcon);
		out.writeInt(hCursor);
		out.writeInt(hbrBackground);
		out.writeZeroBytes(8); // hard-coded null values for lpszMenuName and lpszClassName
		out.writeInt(iLpfnWndProcIndex); // index of lpfnWndProc in the deferred list
		// The strings follow the fixed block in this order and must match the trailing descriptor
		// entries.
		out.writeStringUnicode(lpszMenuName);
		out.writeStringUnicode(lpszClassName);
	}
}
