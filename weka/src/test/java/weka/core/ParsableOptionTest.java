/*
 * Checks that ParsableOption reads values and flags from an argument array and removes what it
 * reads, so a second lookup falls back to the default. It also checks that a non-numeric value is
 * rejected.
 */
package weka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParsableOptionTest {

    @Test
    public void parsesValuesAndFlags() throws Exception {
	// The arguments are the description, option name, argument count and usage synopsis; D takes
	// no argument, so it is read as a flag.
	ParsableOption folds = new ParsableOption("Number of folds.", "X", 1, "-X <folds>");
	ParsableOption name = new ParsableOption("Name.", "name", 1, "-name <name>");
	ParsableOption debug = new ParsableOption("Debug.", "D", 0, "-D");

	String[] options = { "-X", "7", "-D" };
	assertEquals(7, folds.parseInt(options, 10));
	assertEquals(10, folds.parseInt(options, 10));
	assertEquals("none", name.parseString(options, "none"));
	assertTrue(debug.getFlag(options));
	assertFalse(debug.getFlag(options));

	try {
	    folds.parseInt(new String[] { "-X", "many" }, 10);
	    throw new AssertionError("non-numeric value accepted");
	} catch (NumberFormatException expected) {
	}
    }
}
