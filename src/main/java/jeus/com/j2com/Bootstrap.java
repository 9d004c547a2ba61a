package jeus.com.j2com;

/**
 * Loads the j2com native library and holds its COM entry points.
 */
public class Bootstrap {
	private static boolean loaded;

	static {
		init();
	}

	public static synchronized void init() {
		if (!loaded) {
			System.loadLibrary("j2com");
			loaded = true;
		}
	}

	/** op 1: AddRef, 2: Release; returns the new count */
	public static native int directCOM(int unknown, int op);

	/** creates an object from a ProgID or a "{CLSID}"; answers its IDispatch as peer, unknown */
	static native byte[] createInstance(String progIdOrClsid) throws COMException;

	/** answers the interface of iidToken as peer, unknown */
	static native byte[] queryInterface(int peer, int unknown, int iidToken) throws COMException;

	/** the address of a function exported by a DLL */
	static native int getProcAddress(String dll, String function) throws COMException;
}
