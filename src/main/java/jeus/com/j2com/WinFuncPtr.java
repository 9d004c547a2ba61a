/*
 * Declares a single abstract call that takes packed parameter bytes plus object data and returns
 * result bytes.
 */
package jeus.com.j2com;

import java.io.IOException;

public abstract class WinFuncPtr {
    protected abstract byte[] call(byte[] params, Object[] objectInfo) throws IOException ;
}
