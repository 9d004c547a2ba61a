/*
 * Creates COM objects by ProgID or CLSID and calls their members by name through IDispatch. The
 * native createInstance answers 8 bytes, peer then unknown, which create stores. invokeN packs the
 * argument array as Variants, passes it to comInvoke and unpacks the single Variant result.
 */
package jeus.com.j2com;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jeus.com.j2com.constant.DispatchConstants;
import jeus.com.j2com.constant.VarTypes;
import jeus.com.j2com.constant.WellKnownGUIDs;
import jeus.com.j2com.io.GenericStub;
import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.LittleEndianOutputStream;
import jeus.com.j2com.io.NakedByteStream;
import jeus.com.j2com.io.StructConverter;

/**
 * An IDispatch reference: late-bound calls by member name.
 */
public class DispatchPtr extends COMPtr {
	static {
		// Loads the library before the iidToken initializer below registers its IID string.
		Bootstrap.init();
	}

	public static final int iidToken = GenericStub.registerCustomString(WellKnownGUIDs.IID_IDispatch.toString());

	DispatchPtr() {
	}

	public DispatchPtr(String progId) throws COMException {
		create(progId);
	}

	public DispatchPtr(GUID clsid) throws COMException {
		create(clsid.toString());
	}

	private void create(String name) throws COMException {
		byte[] ref = Bootstrap.createInstance(name);
		setPeer(StructConverter.bytesIntoInt(ref, 0));
		setUnknown(StructConverter.bytesIntoInt(ref, 4));
	}

	public int getGuidToken() {
		return iidToken;
	}

	/** calls a method, or reads a property, by name */
	public Object invokeN(String name, Object[] arguments) throws COMException {
		try {
			NakedByteStream nbs = new NakedByteStream();
			LittleEndianOutputStream out = new LittleEndianOutputStream(nbs);
			Variant.marshalIn(arguments, out);
			// Combining the METHOD and PROPERTYGET flags lets one call serve both methods and
			// property reads such as Text; -1 with a name matches the by-name form of
			// dispatchInvoke.
			byte[] result = comInvoke(-1, name, DispatchConstants.DISPATCH_METHOD | DispatchConstants.DISPATCH_PROPERTYGET,
					VarTypes.VT_VARIANT, nbs.toByteArray());
			return Variant.marshalOut(new LittleEndianInputStream(new ByteArrayInputStream(result)));
		} catch (IOException e) {
			throw new COMException(e);
		}
	}
}
