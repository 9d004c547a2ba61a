/*
 * Checked exception for failed COM calls that keeps the HRESULT and, as COMError does, shows it in
 * hex before the message. Constructors given no code use E_UNEXPECTED.
 */
package jeus.com.j2com;

public class COMException extends Exception
{
    public final int hresult;
    /**
     * getMessage shows this code as "8000ffff", because toHexString reads the negative int as
     * unsigned.
     */
    public static final int E_UNEXPECTED = 0x8000FFFF;
 
    public COMException()
    {
        this(E_UNEXPECTED);
    }

    public COMException(final int hresult)
    {
        this.hresult = hresult;
    }
    
    public COMException(final int hresult, final String message)
    {
        super(message);
        this.hresult = hresult;
    }

    public COMException(final int hresult, final String message, final String source, final String guid)
    {
        // Source and GUID survive only as message text, e.g. "m[src=s,guid=g]".
        super(message + "[src=" + source + ",guid=" + guid + "]");
        this.hresult = hresult;
    }

    public COMException(final String message)
    {
        this(E_UNEXPECTED, message);
    }

    public String getMessage()
    {
        return Integer.toHexString(hresult) + ": " +
               super.getMessage();
    }

	public COMException(Throwable e) {
		// Only the cause's message is kept, under E_UNEXPECTED; the Throwable itself is not
		// attached.
		this(E_UNEXPECTED, e.getMessage());
	}
}
