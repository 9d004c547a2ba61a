package jeus.com.j2com;

/**
 * How the native library checks the int that a Win32 function returns.
 */
public interface ReturnFlags {
	/** a zero result throws COMException */
	int FAIL_ON_FALSE = 1;
}
