/*
 * Feeds Console fixed input by replacing Console.input with a reader over a string, then checks
 * prompt and acceptChoice.
 */
package jeus.com.j2com.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class ConsoleTest {
	@Test
	public void promptReturnsTheLineTyped() {
		Console.input = new BufferedReader(new StringReader("yes\nno\n"));
		assertEquals("yes", Console.prompt("Continue?"));
		assertEquals("no", Console.prompt("Again?"));
	}

	@Test(timeout = 5000)
	public void choicesEndAtTheEndOfInput() {
		Console.input = new BufferedReader(new StringReader("maybe\nno\n"));
		// An answer outside the choices is skipped; at end of input acceptChoice gives null, and
		// the timeout catches a call that keeps waiting instead.
		assertEquals("no", Console.acceptChoice("Sure?", new String[] { "yes", "no" }));
		assertNull(Console.acceptChoice("Sure?", new String[] { "yes", "no" }));
		Console.acceptChoice("Type quit", "quit");
	}
}
