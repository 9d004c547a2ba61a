package jeus.com.j2com.io;

import jeus.com.j2com.Bootstrap;
import jeus.com.j2com.COMException;

/**
 * Native calls whose arguments are laid out by instruction strings.
 */
public class GenericStub {
	static {
		Bootstrap.init();
	}

	/** keeps a struct or callback descriptor, or an IID, under the token it answers */
	public static native int registerCustomString(String value);

	public static native byte[] win32Invoke(int function, String instructions, int stackSize, int bufferSize,
			byte[] buffer, Object[] objects) throws COMException;

	public static native byte[] comInvokeString(String instructions, int stackSize, int bufferSize, byte[] buffer,
			Object[] objects, int peer, int unknown, int member, int flags) throws COMException;

	/** IDispatch::Invoke by member id or, with memid -1, by name; arguments and result are Variants */
	public static native byte[] dispatchInvoke(String name, int flags, int rettype, byte[] arguments,
			Object[] objects, int memid, int guidToken, int peer, int unknown) throws COMException;
}
