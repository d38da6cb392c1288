/*
 * Captures System.out while ReflectiveLog logs at each level, then checks each line's level
 * letter, timestamp, tag and message, and that the throwable's stack trace follows.
 */
package app.logging;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ReflectiveLogTest
{
    @Test
    public void printsLevelTimestampMessageAndStackTraceOffDalvik()
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            ReflectiveLog.info("tag", "hello");
            ReflectiveLog.warn("tag", "careful");
            ReflectiveLog.error("tag", "broken");
            ReflectiveLog.errorWithThrowable("tag", "failed", new IllegalStateException("boom"));
        }
        finally
        {
            // Restored in finally so a throwing log call cannot leave later tests writing into the
            // buffer.
            System.setOut(saved);
        }
        String text = out.toString();
        // Matches a date such as 2024/01/05 09:03:07.12, with two or three fraction digits.
        String stamp = "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{2,3}";
        // The info line must open the output; (?s) lets .* span line breaks and \R accepts any
        // line ending.
        assertTrue(text, text.matches("(?s)I " + stamp + " tag hello\\R.*"));
        assertTrue(text, text.matches("(?s).*\\RW " + stamp + " tag careful\\R.*"));
        assertTrue(text, text.matches("(?s).*\\RE " + stamp + " tag broken\\R.*"));
        assertTrue(text, text.matches("(?s).*\\RE " + stamp + " tag failed\\R.*"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text, text.contains("at app.logging.ReflectiveLogTest"));
    }
}
