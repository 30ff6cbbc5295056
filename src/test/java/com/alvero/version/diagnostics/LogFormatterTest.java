/*
 * Checks the single line of text LogFormatter builds from an optional date, a level, a message and
 * an optional throwable.
 */
package com.alvero.version.diagnostics;

import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogFormatterTest {
    @Test
    void lineHasDateLevelAndMessage() {
        Date date = new GregorianCalendar(2025, Calendar.JUNE, 6, 14, 28, 5).getTime();
        // The date goes in square brackets with milliseconds, followed by the level name and a
        // colon.
        assertEquals("[2025-06-06 14:28:05.000] WARNING: disk full",
                LogFormatter.formatLogLine(date, Level.WARNING, "disk full", null));
        // With a null date and the MESSAGE level, only the bare message is left.
        assertEquals("plain", LogFormatter.formatLogLine(null, Level.MESSAGE, "plain", null));
    }

    @Test
    void causeOmitsTheFramesItSharesWithTheTraceAroundIt() {
        Exception cause = new IllegalStateException("inner");
        Exception outer = new RuntimeException("outer", cause);
        StackTraceElement shared1 = new StackTraceElement("a.Main", "main", "Main.java", 1);
        StackTraceElement shared2 = new StackTraceElement("a.Main", "run", "Main.java", 2);
        // Both traces end with the same two frames, shared2 then shared1, so the cause prints its
        // own frame and then replaces the shared pair with "... 2 more", as
        // Throwable.printStackTrace does.
        outer.setStackTrace(new StackTraceElement[]{new StackTraceElement("a.Outer", "f", "Outer.java", 3), shared2, shared1});
        cause.setStackTrace(new StackTraceElement[]{new StackTraceElement("a.Inner", "g", "Inner.java", 4), shared2, shared1});

        String line = LogFormatter.formatLogLine(null, Level.ERROR, "failed", outer);

        // The exception text follows the message after a colon, and each frame is on its own
        // tab-indented line.
        assertTrue(line.startsWith("ERROR: failed: java.lang.RuntimeException: outer\n\tat a.Outer.f(Outer.java:3)\n"), line);
        assertTrue(line.endsWith("Caused by: java.lang.IllegalStateException: inner\n\tat a.Inner.g(Inner.java:4)\n\t... 2 more\n"), line);
    }
}
