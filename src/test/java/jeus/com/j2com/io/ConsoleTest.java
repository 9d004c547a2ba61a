package jeus.com.j2com.io;

import static org.junit.Assert.assertEquals;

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
}
