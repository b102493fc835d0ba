/*
 * Checks that Tela.main prints only its first argument and a line separator, by sending System.out
 * to a buffer.
 */
package melnedex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TelaTest {

	@Test
	public void printsItsFirstArgument() {
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Tela.main(new String[] { "olá", "ignorado" });
		} finally {
			// Restored in finally so a failing call cannot leave later tests writing to the
			// buffer.
			System.setOut(original);
		}
		assertEquals("olá" + System.lineSeparator(), printed.toString());
	}
}
