/*
 * Keeps a per-peer count of Java references and turns the peer and unknown pairs that native calls
 * answer into typed COMPtr objects. IncRef and DecRef update one shared map under its own lock.
 * wrap picks DispatchPtr for the IDispatch IID and UnknownPtr for any other. queryInterface asks
 * the native side for IDispatch or IUnknown depending on the requested class, and tokenOf
 * registers the IUnknown string on first use.
 */
package jeus.com.j2com;

import java.io.IOException;
import java.util.HashMap;

import jeus.com.j2com.constant.WellKnownGUIDs;
import jeus.com.j2com.io.GenericStub;
import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.StructConverter;

/**
 * Counts the Java references to each native peer and wraps the interface references that the
 * native library hands out.
 */
public class IdentityManager {
	/**
	 * Set the system property j2com.IdentityManager.traceRefs to true to print every count change;
	 * it is read once, when the class loads.
	 */
	public static final boolean traceRefs = "true".equalsIgnoreCase(System.getProperty("j2com.IdentityManager.traceRefs"));

	private static HashMap peerRefs = new HashMap();
	private static int unknownToken;

	public static void IncRef(int peer) {
		synchronized (peerRefs) {
			Integer key = new Integer(peer);
			Integer count = (Integer) peerRefs.get(key);
			int refs = (count == null) ? 1 : count.intValue() + 1;
			peerRefs.put(key, new Integer(refs));
			if (traceRefs) {
				System.out.println("peer " + Integer.toHexString(peer) + " IncRef = " + refs);
			}
		}
	}

	public static void DecRef(int peer) {
		synchronized (peerRefs) {
			Integer key = new Integer(peer);
			Integer count = (Integer) peerRefs.get(key);
			// A peer missing from the map gives 0 and is not stored, and a count of 1 drops to 0
			// and removes the entry, so the map only ever holds positive counts.
			int refs = (count == null) ? 0 : count.intValue() - 1;
			if (refs > 0) {
				peerRefs.put(key, new Integer(refs));
			} else {
				peerRefs.remove(key);
			}
			if (traceRefs) {
				System.out.println("peer " + Integer.toHexString(peer) + " DecRef = " + refs);
			}
		}
	}

	public static IUnknown queryInterface(Class type, COMPtr ptr) {
		// Any subclass of DispatchPtr asks for IDispatch and every other class asks for IUnknown,
		// so the result is a DispatchPtr or an UnknownPtr.
		GUID iid = DispatchPtr.class.isAssignableFrom(type) ? WellKnownGUIDs.IID_IDispatch : WellKnownGUIDs.IID_IUnknown;
		try {
			return getCOMPtr(Bootstrap.queryInterface(ptr.getPeer(), ptr.getUnknown(), tokenOf(iid)), 0, iid);
		} catch (COMException e) {
			throw new COMError(e.hresult, e.getMessage());
		}
	}

	/** reads an interface reference (peer, unknown) from a native result */
	public static COMPtr getCOMPtr(byte[] buffer, int offset, GUID iid) {
		return wrap(StructConverter.bytesIntoInt(buffer, offset), StructConverter.bytesIntoInt(buffer, offset + 4), iid);
	}

	public static COMPtr getCOMPtr(LittleEndianInputStream in, GUID iid) throws IOException {
		int peer = in.readInt();
		return wrap(peer, in.readInt(), iid);
	}

	private static COMPtr wrap(int peer, int unknown, GUID iid) {
		COMPtr ptr = isDispatch(iid) ? (COMPtr) new DispatchPtr() : new UnknownPtr();
		ptr.setPeer(peer);
		ptr.setUnknown(unknown);
		return ptr;
	}

	private static synchronized int tokenOf(GUID iid) {
		if (isDispatch(iid)) {
			return DispatchPtr.iidToken;
		}
		// Zero marks the IUnknown token as not yet registered; the method is synchronized so two
		// threads do not both register it.
		if (unknownToken == 0) {
			unknownToken = GenericStub.registerCustomString(WellKnownGUIDs.IID_IUnknown.toString());
		}
		return unknownToken;
	}

	private static boolean isDispatch(GUID iid) {
		return WellKnownGUIDs.IID_IDispatch.toString().equalsIgnoreCase(iid.toString());
	}

	/** an interface known only as IUnknown */
	static class UnknownPtr extends COMPtr {
		public int getGuidToken() {
			return tokenOf(WellKnownGUIDs.IID_IUnknown);
		}
	}
}
