/*
 * Checks that Krb5Debug prints only for categories that are switched on, using the static switch
 * state that Krb5Debug.on reads. System.out and System.err both go into one buffer before each
 * test and come back after it. The switches are turned off on both sides, so one test's categories
 * cannot leak into the next.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {
    /**
     * JUnit 4 builds a new instance for each test, so these fields hold the streams from before
     * capture replaces them, and restore can put them back.
     */
    private final PrintStream console = System.out;
    private final PrintStream consoleErr = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Krb5Debug debug = new Krb5Debug("test");

    @Before
    public void capture() {
        debug.set(Krb5Debug.OFF);
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        debug.set(Krb5Debug.OFF);
        System.setOut(console);
        System.setErr(consoleErr);
    }

    @Test
    public void tracesASetCategoryUntilUnset() {
        debug.out(Krb5Debug.CCACHE, "before set");
        debug.set(Krb5Debug.CCACHE);
        assertTrue(Krb5Debug.on(Krb5Debug.CCACHE));
        debug.out(Krb5Debug.CCACHE, "cache read");
        // Only CCACHE is on here, yet the test expects the exception's message and a stack frame
        // naming this class in the output.
        debug.exception(Krb5Debug.EXCEPTION, new Exception("broken cache"));
        debug.unset(Krb5Debug.CCACHE);
        debug.out(Krb5Debug.CCACHE, "after unset");

        String out = printed.toString();
        assertFalse(out.contains("before set") || out.contains("after unset"));
        assertTrue(out.contains("cache read"));
        assertTrue(out.contains("broken cache") && out.contains("Krb5DebugTest"));
    }

    @Test
    public void offSilencesEveryCategory() {
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        debug.set(Krb5Debug.OFF);
        // Nothing was printed earlier in this test, so any output at all after OFF fails the
        // empty-string check.
        debug.out(Krb5Debug.KDC, "silenced");
        assertEquals("", printed.toString());
    }
}
