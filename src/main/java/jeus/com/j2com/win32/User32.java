/*
 * Wraps USER32 window entry points as static Java methods, each resolving its entry point by DLL
 * and name through a new FuncPtr on every call. Plain integer calls go through SharedStubs
 * helpers. Calls taking strings or structures write their arguments little-endian into a
 * NakedByteStream, then pass the byte count, the buffer and a fixed descriptor to
 * GenericStub.win32Invoke. Where a result is used, it comes from the start of the returned bytes;
 * for output structures the structure's bytes follow it and are read back into the caller's
 * object.
 */
package jeus.com.j2com.win32;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jeus.com.j2com.COMException;
import jeus.com.j2com.FuncPtr;
import jeus.com.j2com.ReturnFlags;
import jeus.com.j2com.io.GenericStub;
import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.LittleEndianOutputStream;
import jeus.com.j2com.io.MarshalConstants;
import jeus.com.j2com.io.NakedByteStream;
import jeus.com.j2com.io.SharedStubs;
import jeus.com.j2com.io.StructConverter;

/**
 * Java methods for calling interfaces from USER32.DLL.
 */
public class User32 implements MarshalConstants {
	
	/**
	 * The native result is discarded. A zero owner handle and a zero style are passed, with
	 * ReturnFlags.FAIL_ON_FALSE handed to invoke alongside them.
	 */
	public static void MessageBoxW(String text, String caption) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "MessageBoxW");
		f.invoke(0, text, caption, 0, ReturnFlags.FAIL_ON_FALSE);
	}
	
	/**
	 * Both arguments are raw ints, so a predefined icon identifier can be passed directly as
	 * lpIconName; the icon handle comes back as the int result.
	 */
	public static int LoadIconW(int hInstance, int lpIconName) throws COMException, IOException {
		return SharedStubs.invokeII_I(hInstance, lpIconName, new FuncPtr("USER32.DLL", "LoadIconW").getPeer(), 1);
	}
	
	/**
	 * Same stub shape as LoadIconW; the cursor handle is the int result.
	 */
	public static int LoadCursorW(int hInstance, int lpCursorName) throws COMException, IOException {
		return SharedStubs.invokeII_I(hInstance, lpCursorName, new FuncPtr("USER32.DLL", "LoadCursorW").getPeer(), 1);
	}
	
	/**
	 * Built once when User32 initializes. WNDCLASS.token is computed by a method call rather than
	 * being a constant, so reading it forces WNDCLASS to initialize and register its descriptor
	 * with GenericStub first.
	 */
	static final String mstringRegisterClassW = 
		new StringBuffer().append("R").append(WNDCLASS.token).append(':').append("I:").toString();
		
	static final int msRegisterClassW = 4;
	
	public static short RegisterClassW(WNDCLASS pWNDCLASS) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "RegisterClassW");
		NakedByteStream nbsMarshaledFromJava = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbsMarshaledFromJava);
		// Holds objects that are not written inline. WNDCLASS.marshal appends its window procedure
		// here and writes that object's list index into the stream, so this list must reach
		// win32Invoke together with the bytes.
		ArrayList alWNDCLASSdeferrals = new ArrayList();
		pWNDCLASS.marshal(out, alWNDCLASSdeferrals);
		final byte[] retval = GenericStub.win32Invoke(f.getPeer(), mstringRegisterClassW, 
			msRegisterClassW, out.size(), nbsMarshaledFromJava.getInternalBuffer(), 
			alWNDCLASSdeferrals.toArray());
		// The class atom is a 16-bit value taken from the first two bytes of the result.
		return StructConverter.bytesIntoShort(retval, 0);
	}

	/**
	 * Returns the native result as an int, which a WNDPROC.call override can return for messages
	 * it does not handle itself.
	 */
	public static int DefWindowProcW(int hWnd, int Msg, int wParam, int lParam) throws COMException, IOException {
		return SharedStubs.invokeIIII_I(hWnd, Msg, wParam, lParam, new FuncPtr("USER32.DLL", "DefWindowProcW").getPeer(), 0);
	}
	
	static final int mstackCreateWindowExW = 48;

	public static int CreateWindowExW(int dwExStyle, String lpClassName, String lpWindowName, int dwStyle, int x, int y, int nWidth, int nHeight, int hWndParent, int hMenu, int hInstance, int lpParam) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "CreateWindowExW");
		NakedByteStream ndos = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(ndos);
		// Both strings are written inline at their own parameter positions between the integers,
		// so this write order must match the native parameter order exactly.
		out.writeInt(dwExStyle);
		out.writeStringUnicode(lpClassName);
		out.writeStringUnicode(lpWindowName);
		out.writeInt(dwStyle);
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(nWidth);
		out.writeInt(nHeight);
		out.writeInt(hWndParent);
		out.writeInt(hMenu);
		out.writeInt(hInstance);
		out.writeInt(lpParam);
		// No argument here needs the deferred-object list, so null is passed in its place.
		final byte[] retval = GenericStub.win32Invoke(f.getPeer(), 
			"IGGIIIIIIIII:T1:", mstackCreateWindowExW, out.size(), ndos.getInternalBuffer(), 
			null);
		// The new window handle is the first four bytes of the result.
		return StructConverter.bytesIntoInt(retval, 0);
	}
	
	/**
	 * Any nonzero native result maps to true.
	 */
	public static boolean ShowWindow(int hWnd, int nCmdShow) throws COMException, IOException {
		int result = SharedStubs.invokeII_I(hWnd, nCmdShow, new FuncPtr("USER32.DLL", "ShowWindow").getPeer(), 0);
		return ( 0 != result );
	}
	
	/**
	 * But not UpdateWindowW: there is no such entry point.
	 */
	public static void UpdateWindow(int hWnd) throws COMException, IOException {
		// The native result is ignored.
		SharedStubs.invokeI_I(hWnd, new FuncPtr("USER32.DLL", "UpdateWindow").getPeer(), 1);
	}
		
	/**
	 * @param pMSG must be non-null
	 */
	public static boolean GetMessageW(MSG pMSG, int hWnd, int wMsgFilterMin, int wMsgFilterMax) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "GetMessageW");
		NakedByteStream nbsMarshaledFromJava = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbsMarshaledFromJava);
		// Only the handle and the two filter bounds are written; pMSG contributes no bytes, and
		// its contents arrive in the result instead.
		out.writeInt(hWnd);
		out.writeInt(wMsgFilterMin);
		out.writeInt(wMsgFilterMax);
		final byte[] retval = GenericStub.win32Invoke(f.getPeer(), "M28III:I:N|28B28|", 
			16, out.size(), nbsMarshaledFromJava.getInternalBuffer(), 
			null);
		
		ByteArrayInputStream bais = new ByteArrayInputStream(retval);
		LittleEndianInputStream in = new LittleEndianInputStream(bais);
		// The result must be read before the MSG, because the stream is sequential and marshalOut
		// has to start after these four bytes. A zero result, which GetMessageW gives on WM_QUIT,
		// becomes false, and any other value becomes true.
		final boolean returnValue = 0 != in.readInt();
		// Overwrites pMSG's fields in place, so the same object can then go to TranslateMessage
		// and DispatchMessageW.
		pMSG.marshalOut(in, null);
		return returnValue;
	}
	
	/**
	 * @param pMSG must be non-null
	 */
	public static boolean TranslateMessage(MSG pMSG) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "TranslateMessage");
		NakedByteStream nbsMarshaledFromJava = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbsMarshaledFromJava);
		// The MSG is serialized by value and its bytes are handed to invokeP_I as a single
		// argument; nothing is read back into pMSG afterwards.
		pMSG.marshal(out, null);
		byte[] parambuffer = nbsMarshaledFromJava.getInternalBuffer();
		final int result = SharedStubs.invokeP_I(parambuffer, f.getPeer(), 0);
		return ( 0 != result );
	}
	
	/**
	 * @param pMSG must be non-null
	 */
	public static boolean DispatchMessageW(MSG pMSG) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "DispatchMessageW");
		NakedByteStream nbsMarshaledFromJava = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbsMarshaledFromJava);
		pMSG.marshal(out, null);
		byte[] parambuffer = nbsMarshaledFromJava.getInternalBuffer();
		// The window procedure's result is reduced to a zero-or-nonzero boolean.
		final int retval = SharedStubs.invokeP_I(parambuffer, f.getPeer(), 0);
		return ( 0 != retval );
	}
	
	public static void PostQuitMessage(int nExitCode) throws COMException, IOException {
		// PostQuitMessage returns no value, so the stub result is ignored.
		SharedStubs.invokeI_I(nExitCode, new FuncPtr("USER32.DLL", "PostQuitMessage").getPeer(), 0);
	}
	
	static final String mstringBeginPaint = "IM64:T1:lN|64B64|";
	static final int msBeginPaint = 8;
	
	/** @param paintstruct pPAINTSTRUCT pre-existing non-null
		@return HDC.
	*/
	public static int BeginPaint(int hWnd, PAINTSTRUCT paintstruct) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "BeginPaint");
		NakedByteStream nbsMarshaledFromJava = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbsMarshaledFromJava);
		out.writeInt(hWnd);
		out.writeInt(0); // placeholder for the PAINTSTRUCT pointer
		final byte[] retval = GenericStub.win32Invoke(f.getPeer(), mstringBeginPaint, 
			msBeginPaint, out.size(), nbsMarshaledFromJava.getInternalBuffer(), 
			null);
		ByteArrayInputStream bais = new ByteArrayInputStream(retval);
		LittleEndianInputStream in = new LittleEndianInputStream(bais);
		// The HDC comes first in the result. The PAINTSTRUCT bytes follow it, and marshalOut
		// copies them into paintstruct, which must later be passed to EndPaint.
		final int returnValue = in.readInt();
		paintstruct.marshalOut(in, null);
		return returnValue;
	}
	
	static final String mstringGetClientRect = 
		new StringBuffer().append("I").append('R').append(RECT.token).append(':').append("T1:").append('l').append('n').append("16").toString();
	static final int msGetClientRect = 8;
	
	/** @param prect pRECT pre-existing non-null
		@see GetClipBox, GetUpdateRect, GetWindowRect
	*/
	public static void GetClientRect(int hWnd, RECT prect) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "GetClientRect");
		NakedByteStream nbsMarshaledFromJava = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbsMarshaledFromJava);
		out.writeInt(hWnd);
		out.writeInt(0); // is about to be overwritten anyway
		// The rectangle's current fields are sent as well, although the call only fills them in.
		prect.marshal(out, null);
		final byte[] retval = GenericStub.win32Invoke(f.getPeer(), mstringGetClientRect, 
			msGetClientRect, out.size(), nbsMarshaledFromJava.getInternalBuffer(), 
			null);
			
			
		ByteArrayInputStream bais = new ByteArrayInputStream(retval);
		LittleEndianInputStream in = new LittleEndianInputStream(bais);
		// This read is still needed to advance past the first four bytes, so that marshalOut
		// starts at the rectangle data.
		in.readInt(); // return value unnecessary
		prect.marshalOut(in, null);
	}
	
	static final String mstringDrawTextW = 
		new StringBuffer().append("I").append('G').append('I').append('R').append(RECT.token).append('I').append(':').append("T1:").toString();
	static final int msDrawTextW = 20;
	
	public static int DrawTextW(int hDC, String lpString, int nCount, RECT prect, int uFormat) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "DrawTextW");
		NakedByteStream nbsMarshaledFromJava = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbsMarshaledFromJava);
		out.writeInt(hDC);
		out.writeStringUnicode(lpString);
		out.writeInt(nCount);
		// The RECT is written inline in its parameter slot after nCount. Nothing is read back into
		// prect, so any native change to it is not seen.
		prect.marshal(out, null);
		out.writeInt(uFormat);
		final byte[] retval = GenericStub.win32Invoke(f.getPeer(), mstringDrawTextW, 
			msDrawTextW, out.size(), nbsMarshaledFromJava.getInternalBuffer(), 
			null);
		// The result is the first int of the returned bytes.
		return StructConverter.bytesIntoInt(retval, 0);
	}
	
	static final String mstringEndPaint = 
		new StringBuffer().append("I").append('R').append(PAINTSTRUCT.token).append(':').append(':').toString();
		// no return value to unmarshal.
	static final int msEndPaint = 8;
	
	/**
	 * @param paintstruct the same object supplied to and modified by BeginPaint
	 * @see BeginPaint, GetDC, GetDCEx, GetWindowDC
	 */
	public static void EndPaint(int hWnd, PAINTSTRUCT paintstruct) throws COMException, IOException {
		FuncPtr f = new FuncPtr("USER32.DLL", "EndPaint");
		NakedByteStream nbsMarshaledFromJava = new NakedByteStream();
		LittleEndianOutputStream out = new LittleEndianOutputStream(nbsMarshaledFromJava);
		out.writeInt(hWnd);
		// paintstruct is serialized from its current Java fields, so it must still hold what
		// BeginPaint read back into it.
		paintstruct.marshal(out, null);
		GenericStub.win32Invoke(f.getPeer(), mstringEndPaint, msEndPaint, out.size(), 
			nbsMarshaledFromJava.getInternalBuffer(), null);
	}
}
