/*
 * Base for COM pointers that hold two native handles: a peer counted through IdentityManager
 * IncRef and DecRef, and an interface pointer that Bootstrap.directCOM releases. Each handle can
 * be set only while it is zero. stealUnknown moves the reference and copyUnknown shares it with an
 * AddRef. close releases both handles, while finalize drops only the peer.
 */
package jeus.com.j2com;

import java.io.IOException;

import jeus.com.j2com.io.GenericStub;

public abstract class COMPtr implements IUnknown {

    // NOTE: peer is refcounted
    private int     peer;
    private int     unknown;

    /**
     * A nonzero peer gains one IdentityManager reference here, which the DecRef in close or
     * finalize balances.
     */
    void setPeer(int value) {
        if (peer != 0) throw new COMError("peer already exists");
        peer = value;
        if (peer != 0) {
        	IdentityManager.IncRef(peer);
        }
    }

    void setUnknown(int value) {
        // A second assignment is refused, so a held reference is never overwritten and lost.
        if (unknown != 0) throw new COMError("unknown already exists");
        unknown = value;
    }
	protected COMPtr() {	
	}
	
	/**
	 * Takes both handles as given, with no IncRef or AddRef.
	 */
	protected COMPtr(int peer, int unknown) {
		this.peer = peer;
		this.unknown = unknown;
	}
	
    /**
     * Moves the reference: from is zeroed, so only this object releases it.
     */
    protected void stealUnknown(COMPtr from) {
        setUnknown(from.unknown);
        from.unknown = 0;
        if(IdentityManager.traceRefs) {
        	System.out.println(this + " assigned reference");
        }
    }

	public byte[] comInvoke(int memid, String name, int flags, int rettype, byte[] arguments) throws COMException, IOException {
		// Passes this object's peer, unknown and getGuidToken() along with the call data.
		return GenericStub.dispatchInvoke(name, flags, rettype, arguments, null, memid, getGuidToken(), peer, unknown);
	}

    protected void copyUnknown(COMPtr from) {
        setUnknown(from.unknown);
        // 1: AddRef
        int refs = Bootstrap.directCOM(from.unknown, 1);
        if(IdentityManager.traceRefs) {
        	System.out.println(this + " AddRef = " + refs);
        }
    }

	public String toString() {
		return getClass().getName() + "[" + Integer.toHexString(peer) + "," + Integer.toHexString(unknown) +"]"; 
	}

    public synchronized int getPeer() {
        return peer;
    }

    public synchronized int getUnknown() {
        return unknown;
    }
    
    public synchronized IUnknown queryInterface(Class type) {
    	return IdentityManager.queryInterface(type, this);
    }

    /**
     * The unknown is not released here, only reported when traceRefs is set. The peer is dropped
     * under the lock so it cannot race close.
     */
    protected void finalize() {
        if (unknown != 0) {
            if(IdentityManager.traceRefs) {
                System.err.println("****Failed to release reference to " + this);
            }
        }
        synchronized(this) {
            if (peer != 0) {
            	IdentityManager.DecRef(peer);
                peer = 0;
            }
        }
    }

	/**
	 * Both handles are zeroed, so later calls release nothing more.
	 */
	public synchronized void close() throws COMException {
		releaseUnknown();
		if (peer != 0) {
			IdentityManager.DecRef(peer);
	        peer = 0;
		}
	}

	private void releaseUnknown() {
        if (unknown != 0) {
            // 2: Release
            int refs = Bootstrap.directCOM(unknown, 2);         
            if(IdentityManager.traceRefs) {
            	System.out.println(this + " Release = " + refs);
            }
        }      
        unknown = 0;
	}
}
