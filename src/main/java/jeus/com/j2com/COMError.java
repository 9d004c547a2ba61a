/*
 * Unchecked error that carries a COM HRESULT and puts that code in hex in front of its message.
 */
package jeus.com.j2com;

public class COMError extends Error
{
    public final int hresult;
    
    public COMError(int hResult)
    {
        this.hresult = hResult;
    }

    public COMError(int hResult, final String message)
    {
        super(message);
        this.hresult = hResult;
    }
    
    public COMError(final String message)
    {
        this(COMException.E_UNEXPECTED, message);
    }

    /**
     * Integer.toHexString reads the int as unsigned. With no message, as from COMError(int), the
     * text after the code is "null".
     */
    public String getMessage()
    {
        return Integer.toHexString(hresult) + ": " +
               super.getMessage();
    }
}
