/*
 * Checks that Variant.marshalIn followed by Variant.marshalOut returns an equal value, passing the
 * bytes through an in-memory buffer.
 */
package jeus.com.j2com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Date;

import jeus.com.j2com.io.LittleEndianInputStream;
import jeus.com.j2com.io.LittleEndianOutputStream;
import jeus.com.j2com.io.NakedByteStream;

import org.junit.Test;

public class VariantTest {
	private static Object roundTrip(Object value) throws COMException {
		NakedByteStream bytes = new NakedByteStream();
		Variant.marshalIn(value, new LittleEndianOutputStream(bytes));
		return Variant.marshalOut(new LittleEndianInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void scalarsComeBack() throws COMException {
		// Covers a value outside the short range, non-ASCII text to test the UTF-16 units, both
		// booleans and a Date.
		Object[] values = { new Integer(-70000), new Short((short) -300), "h\u00e9llo \u4e16", Boolean.TRUE,
				Boolean.FALSE, new Float(1.5f), new Double(-2.25), new Date(1234567890000L) };
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], roundTrip(values[i]));
		}
	}

	@Test
	public void arraysComeBack() throws COMException {
		// The casts also require each primitive array to come back as the same array type, not as
		// Object[].
		assertArrayEquals(new int[] { 1, -2 }, (int[]) roundTrip(new int[] { 1, -2 }));
		assertArrayEquals(new short[] { 3, -4 }, (short[]) roundTrip(new short[] { 3, -4 }));
		// A null element and an empty string must stay distinct.
		assertArrayEquals(new String[] { "a", null, "" }, (String[]) roundTrip(new String[] { "a", null, "" }));
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) roundTrip(new boolean[] { true, false }));
		assertArrayEquals(new float[] { 0.5f, -8f }, (float[]) roundTrip(new float[] { 0.5f, -8f }), 0f);
		assertArrayEquals(new double[] { 0.25, -1e300 }, (double[]) roundTrip(new double[] { 0.25, -1e300 }), 0);
		// An Object[] nested in an Object[] checks that arrays are marshalled recursively.
		Object[] mixed = { new Integer(1), "two", new Object[] { new Double(3) } };
		assertArrayEquals(mixed, (Object[]) roundTrip(mixed));
	}
}
