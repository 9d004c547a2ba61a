/*
 * Writes an argument array, a GUID and an array holding a HashMap with DataIO, then reads them
 * back. The first two come back equal, while the HashMap is refused with InvalidClassException on
 * reading, even though writing it succeeded.
 */
package jeus.com.j2com.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.Date;
import java.util.HashMap;

import jeus.com.j2com.GUID;

import org.junit.Test;

public class DataIOTest {
	@Test
	public void readsOnlyWhatTheProtocolCarries() throws IOException {
		Object[] arguments = { new Integer(1), "two", new double[] { 3 }, new Date(4) };
		String clsid = "{A0503854-9511-43FE-8499-AE29600D06E2}";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataIO out = new DataIO(bytes);
		out.writeObject(arguments);
		out.writeObject(new GUID(clsid));
		out.writeObject(new Object[] { new HashMap() });
		DataIO in = new DataIO(new ByteArrayInputStream(bytes.toByteArray()));
		// Integer, String, double[] and Date all survive the round trip.
		assertArrayEquals(arguments, (Object[]) in.getObject());
		assertEquals(clsid, in.getObject().toString());
		try {
			in.getObject();
			fail("a HashMap was read");
		} catch (InvalidClassException e) {
		}
	}
}
