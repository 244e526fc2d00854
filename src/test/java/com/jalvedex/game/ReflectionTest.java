/*
 * Runs a script that does several things in sequence. It looks up Java classes by name, calls
 * static and instance methods, and builds a StringBuilder. It then wraps one of that object's
 * methods as a callback and invokes it from the script. Last, it calls a missing method, and the
 * test checks that this only logs and yields null while the remaining lines still run.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {

    @Test
    public void scriptCallsJavaMethodsBuildsObjectsAndIsCalledBack() throws Exception {
        try (ScriptedGame g = ScriptedGame.start(String.join("\n",
                "function start",
                " $int = 472 \"java.lang.Integer\"",
                " $n = 470 $int \"parseInt\" '42'",
                " $max = 470 $int \"max\" 3 9",
                " $sbc = 472 \"java.lang.StringBuilder\"",
                " $sb = newobj $sbc ['ab']",
                " 470 $sb \"append\" 'c'",
                " $cb = 471 $sb \"append\"",
                " callfunc $cb ['d']",
                " $s = 470 $sb \"toString\"",
                " $none = 470 $sb \"noSuchMethod\" 1",
                " $after = 12 1",
                "end", ""))) {
            assertTrue(g.await("pge: call start() -> null"));
            assertEquals(42, g.var("n"));
            assertEquals(9, g.var("max")); // static, int parameters matched by Integer
            assertTrue(g.var("cb") instanceof ObjJavaCallback);
            // The initial "ab", the direct append of "c" and the callback's "d" give "abcd".
            assertEquals("abcd", g.var("s"));
            // a missing method is logged and gives null; the script goes on
            assertNull(g.var("none"));
            // The failure is logged under the tag "slots" with the exception's class name.
            assertTrue(ShadowLog.getLogsForTag("slots").stream()
                    .anyMatch(l -> l.msg.startsWith("callobj failed with NoSuchMethodException")));
            // $after is set on the line after the failing call, which proves the script went on.
            assertEquals(1, g.var("after"));
            // No " failed: " in the output means no script line was reported as failed.
            assertFalse(g.output().contains(" failed: "));
        }
    }
}
