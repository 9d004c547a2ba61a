package jeus.com.j2com.io;

import jeus.com.j2com.Bootstrap;
import jeus.com.j2com.COMException;

/**
 * Native calls of Win32 functions by signature; flags are ReturnFlags.
 */
public class SharedStubs {
	static {
		Bootstrap.init();
	}

	public static native int invoke_I(int function, int flags) throws COMException;

	public static native int invokeI_I(int p1, int function, int flags) throws COMException;

	public static native int invokeII_I(int p1, int p2, int function, int flags) throws COMException;

	public static native int invokeIIII_I(int p1, int p2, int p3, int p4, int function, int flags) throws COMException;

	public static native int invokeG_I(String p1, int function, int flags) throws COMException;

	/** p1 is a block passed by pointer */
	public static native int invokeP_I(byte[] p1, int function, int flags) throws COMException;
}
