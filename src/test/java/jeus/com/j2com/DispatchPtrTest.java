/*
 * Exercises DispatchPtr against the Stub.Sample COM object, created by ProgID and by a CLSID that
 * reaches the same class. The tests cover the argument types Add accepts, property reads and
 * object results. They also cover reference lifetime across close and queryInterface, and the
 * HRESULTs that failures carry.
 */
package jeus.com.j2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jeus.com.j2com.constant.DispatchConstants;
import jeus.com.j2com.io.COMCustom;
import jeus.com.j2com.io.GenericStub;

import org.junit.Test;

public class DispatchPtrTest {
	private static final GUID CLSID = new GUID("{A0503854-9511-43FE-8499-AE29600D06E2}");

	private static Object[] args(Object a, Object b) {
		return new Object[] { a, b };
	}

	@Test
	public void createsByProgIdAndByClsid() throws COMException {
		DispatchPtr byName = new DispatchPtr("Stub.Sample");
		DispatchPtr byClsid = new DispatchPtr(CLSID);
		assertEquals(new Integer(5), byName.invokeN("Add", args(new Integer(2), new Integer(3))));
		// The lower-case name still resolves, as TEXT does below, so member names match without
		// regard to case.
		assertEquals(new Integer(5), byClsid.invokeN("add", args(new Integer(2), new Integer(3))));
		byName.close();
		byClsid.close();
	}

	@Test
	public void addTakesIntegersFloatsAndStrings() throws COMException {
		DispatchPtr d = new DispatchPtr("Stub.Sample");
		assertEquals(new Integer(5), d.invokeN("Add", args(new Integer(2), new Integer(3))));
		assertEquals(new Double(3.5), d.invokeN("Add", args(new Float(1.5f), new Integer(2))));
		assertEquals("abcd", d.invokeN("Add", args("ab", "cd")));
		d.close();
	}

	@Test
	public void readsPropertiesAndClones() throws COMException {
		DispatchPtr d = new DispatchPtr("Stub.Sample");
		// The string put through dispid 3 is read back by name as Text.
		COMCustom.setStringProp(d.getPeer(), d.getUnknown(), 3, DispatchConstants.DISPATCH_PROPERTYPUT, "kept");
		assertEquals("kept", d.invokeN("Text", new Object[0]));
		// An object result comes back already wrapped as a DispatchPtr with its own peer, and it
		// keeps the text after the source is closed.
		DispatchPtr clone = (DispatchPtr) d.invokeN("Clone", new Object[0]);
		assertTrue(clone.getPeer() != d.getPeer());
		d.close();
		assertEquals("kept", clone.invokeN("TEXT", new Object[0]));
		clone.close();
	}

	@Test
	public void objectIsFreedWhenEveryReferenceIsClosed() throws COMException {
		DispatchPtr d = new DispatchPtr("Stub.Sample");
		// The second reference keeps the object alive after d is closed; the saved peer and
		// unknown are used afterwards to show that closing the last reference frees it.
		DispatchPtr second = (DispatchPtr) d.queryInterface(DispatchPtr.class);
		int peer = d.getPeer();
		int unknown = d.getUnknown();
		d.close();
		assertEquals(new Integer(0), second.invokeN("IntValue", new Object[0]));
		second.close();
		try {
			GenericStub.dispatchInvoke("IntValue", DispatchConstants.DISPATCH_PROPERTYGET, 0, null, null, -1, DispatchPtr.iidToken, peer, unknown);
			fail("freed object answered");
		} catch (COMException e) {
		}
	}

	private static void assertFails(int hresult, DispatchPtr d, String name, Object[] arguments) {
		try {
			d.invokeN(name, arguments);
			fail(name + " succeeded");
		} catch (COMException e) {
			assertEquals(hresult, e.hresult);
		}
	}

	@Test
	public void errorsCarryTheirHresult() throws COMException {
		try {
			new DispatchPtr("No.Such.Class");
			fail("unregistered ProgID");
		} catch (COMException e) {
			assertEquals(0x80040154, e.hresult);
		}
		try {
			new DispatchPtr(new GUID("{00000000-1111-2222-3333-444444444444}"));
			fail("unregistered CLSID");
		} catch (COMException e) {
			assertEquals(0x80040154, e.hresult);
		}
		DispatchPtr d = new DispatchPtr("Stub.Sample");
		// The expected codes are those for an unknown member name, an argument of the wrong type,
		// and a wrong argument count.
		assertFails(0x80020006, d, "NoSuchMember", new Object[0]);
		assertFails(0x80020005, d, "Add", args("ab", new Integer(1)));
		assertFails(0x8002000E, d, "Add", new Object[] { new Integer(1) });
		d.close();
	}
}
