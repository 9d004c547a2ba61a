/*
 * Resolves two KERNEL32 entry points by name on each call and forwards them through SharedStubs,
 * returning the native handle as an int.
 */
package jeus.com.j2com.win32;

import java.io.IOException;

import jeus.com.j2com.COMException;
import jeus.com.j2com.FuncPtr;
import jeus.com.j2com.io.SharedStubs;

/**
 * Java methods for calling interfaces from KERNEL32.DLL.
 */
public class W32Process {
	public static int GetCurrentProcess() throws COMException, IOException {
		FuncPtr fp = new FuncPtr("KERNEL32.DLL", "GetCurrentProcess");
		return SharedStubs.invoke_I(fp.getPeer(), 0);
	}
	/**
	 * The module name is passed as a wide string, and the module handle is returned as an int.
	 */
	public static int GetModuleHandleW(String modulename) throws COMException, IOException {
		FuncPtr fp = new FuncPtr("KERNEL32.DLL", "GetModuleHandleW");
		return SharedStubs.invokeG_I(modulename, fp.getPeer(), 1);
	}
}
