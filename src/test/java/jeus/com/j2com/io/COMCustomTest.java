/*
 * Drives the COMCustom property accessors against Stub.Sample by numeric dispid. Dispid 1 holds an
 * int, 2 a float, 3 a string and 4 a boolean, and 5 answers an object. Every put is read straight
 * back with the matching get, and every reference obtained is closed on its own.
 */
package jeus.com.j2com.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jeus.com.j2com.COMException;
import jeus.com.j2com.COMPtr;
import jeus.com.j2com.DispatchPtr;
import jeus.com.j2com.constant.DispatchConstants;
import jeus.com.j2com.constant.WellKnownGUIDs;

import org.junit.Test;

public class COMCustomTest implements DispatchConstants {
	@Test
	public void accessorsSetAndGetProperties() throws Exception {
		DispatchPtr d = new DispatchPtr("Stub.Sample");
		int p = d.getPeer();
		int u = d.getUnknown();
		COMCustom.setIntProp(p, u, 1, DISPATCH_PROPERTYPUT, 42);
		assertEquals(42, COMCustom.getIntProp(p, u, 1, DISPATCH_PROPERTYGET));
		COMCustom.setFloatProp(p, u, 2, DISPATCH_PROPERTYPUT, 2.5f);
		assertEquals(2.5f, COMCustom.getFloatProp(p, u, 2, DISPATCH_PROPERTYGET), 0f);
		COMCustom.setStringProp(p, u, 3, DISPATCH_PROPERTYPUT, "text");
		assertEquals("text", COMCustom.getStringProp(p, u, 3, DISPATCH_PROPERTYGET));
		COMCustom.setBooleanProp(p, u, 4, DISPATCH_PROPERTYPUT, true);
		assertTrue(COMCustom.getBooleanProp(p, u, 4, DISPATCH_PROPERTYGET));
		// Putting false after true checks that both values come back, not only one.
		COMCustom.setBooleanProp(p, u, 4, DISPATCH_PROPERTYPUT, false);
		assertFalse(COMCustom.getBooleanProp(p, u, 4, DISPATCH_PROPERTYGET));

		// Property 5 answers an object that already holds IntValue 42 and the text, so it reflects
		// the state set above.
		DispatchPtr clone = COMCustom.getIdispatchProp(p, u, 5, DISPATCH_PROPERTYGET);
		assertEquals(new Integer(42), clone.invokeN("IntValue", new Object[0]));
		// Read as IUnknown it needs queryInterface before members can be called by name.
		COMPtr unknown = (COMPtr) COMCustom.getIunknownProp(p, u, 5, DISPATCH_PROPERTYGET, WellKnownGUIDs.IID_IUnknown);
		DispatchPtr asDispatch = (DispatchPtr) unknown.queryInterface(DispatchPtr.class);
		assertEquals("text", asDispatch.invokeN("Text", new Object[0]));
		clone.close();
		unknown.close();
		asDispatch.close();
		d.close();
	}

	@Test
	public void putOfTheWrongTypeIsAMismatch() throws COMException {
		DispatchPtr d = new DispatchPtr("Stub.Sample");
		try {
			COMCustom.setStringProp(d.getPeer(), d.getUnknown(), 1, DISPATCH_PROPERTYPUT, "42");
			fail("string put into IntValue");
		} catch (Exception e) {
			// Any other exception type fails here as a ClassCastException rather than as an
			// assertion.
			assertEquals(0x80020005, ((COMException) e).hresult);
		}
		d.close();
	}
}
