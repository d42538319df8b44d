/*
 * Tests category-filtered tracing by pointing System.out at an in-memory buffer, driving a Debug
 * object and checking what it printed. Categories come from a BitSet given to the constructor or
 * are switched with set and unset at run time. OPTS_ALL and OPTS_OFF act on every category at
 * once. A Debug built with no arguments is expected to trace only the application category.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugTest {
    /**
     * Kept so restore() can put the real console back after each test; without it, later tests
     * would keep writing into this test's buffer.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // From here until restore() runs, everything the code under test prints lands in printed.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    @Test
    public void tracesOnlyItsCategories() {
        BitSet categories = new BitSet();
        categories.set(Debug.OPTS_CAT_MARSHAL);
        Debug debug = new Debug(categories);
        debug.out(Debug.OPTS_CAT_MARSHAL, "marshalled");
        debug.out(Debug.OPTS_CAT_CONTEXT, "context hidden");
        // A byte array is expected to print both as hex ("41 42") and as its characters ("AB").
        debug.out(Debug.OPTS_CAT_MARSHAL, new byte[] { 0x41, 0x42 });
        // Categories can be switched on after construction, so the later CONTEXT message must
        // appear while the earlier one stayed hidden.
        debug.set(Debug.OPTS_CAT_CONTEXT);
        debug.out(Debug.OPTS_CAT_CONTEXT, "context shown");

        String out = printed.toString();
        assertTrue(out.contains("marshalled"));
        assertFalse(out.contains("context hidden"));
        assertTrue(out.contains("41 42") && out.contains("AB"));
        assertTrue(out.contains("context shown"));
    }

    @Test
    public void offAndUnsetAllClearEveryCategory() {
        Debug debug = new Debug(new BitSet());
        // OPTS_ALL turns on every category, so on() with no argument and on(WRAP) both report
        // true.
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on() && debug.on(Debug.OPTS_CAT_WRAP));
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());

        debug.set(Debug.OPTS_CAT_QOP);
        // OPTS_OFF also clears categories that are already on, so QOP, set just before, stops
        // tracing and the buffer stays empty for the whole test.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on(Debug.OPTS_CAT_QOP));
        debug.out(Debug.OPTS_CAT_QOP, "silenced");
        assertEquals("", printed.toString());
    }

    @Test
    public void unsetPropertyTracesApplicationCategoryOnly() {
        Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
    }
}
