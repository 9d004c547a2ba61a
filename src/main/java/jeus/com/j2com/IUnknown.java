package jeus.com.j2com;

/**
 * A reference to a COM interface.
 */
public interface IUnknown {
	/** the token of this interface's IID, as registered with the native library */
	int getGuidToken();
}
