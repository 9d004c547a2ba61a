package jeus.com.j2com.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This utility class allows for data to be read from
 * stdin. It contains static all methods, so no instances of this
 * class are ever necessary. Should some problem occur
 * during one of the methods, it is ditched.
 *
 */
public class Console {

	// Cannot make an instance of this class:
	private Console() { }

	// The input stream (stdin):
	static BufferedReader input =
		new BufferedReader(new InputStreamReader(System.in));

	/**
	 * This method prints a message to the screen
	 * as a question, and then waits for the user to
	 * type in a response.  If a problem arises it will
	 * return <code>null</code>
	 *
	 * @param question  the question to pose.
	 * @return the string gotten from the user, or <code>null</code>
	 *   if a problem arose.
	 */
	public static String prompt(String question) 
	{ 
		System.out.println(question);
		try 
			{ return input.readLine(); } 
		catch (IOException e) 
			{ return null; }
	}

	/**
	 * This method provides a challenge to the user, conditional
	 * on the user repeatedly outputting the same String. 
	 * If the user's answer is not the same as
	 * expectedInput the user is challenged again. If a 
	 * problem occurrs, it will quietly absorb it and keep reading;
	 * at the end of input it returns.
	 *
	 * @param question  to prompt the user
	 * @param expectedInput  the user must match this String
	 */
	public static void acceptChoice(String question, String expectedInput) {
		System.out.println(question);
		while (true) {
			try {
				String line;
				while (null != (line = input.readLine()) && !expectedInput.equals(line)) 
					;
				return;
			} catch (IOException e) {
			}
		}
	}

    /**
     * This method provides a challenge to the user, conditional
     * on the user repeatedly outputting one of the Strings in
     * the list. If the input does not match one of the
     * choices, the user is prompted again. If a problem
     * arises, it will quietly absorb it and keep reading.
     *
     * @param question  to prompt the user
     * @param expectedInputs the user's choices
     * @return the chosen string, or <code>null</code> at the end of input
     */
    public static String acceptChoice(String question, String [] expectedInputs) {
	String chosen;
	System.out.println(question);
	while (true) {
	    try {
		while (true) {
		    chosen = input.readLine();
		    if (chosen == null)
			return null;
		    for (int i=0; i<expectedInputs.length; i++) {
			if (expectedInputs[i].equals(chosen)) 
			    return chosen;
		    }
		}
	    } catch (IOException e) {
	    }
	}
    }
}
