/*
 * Routes leveled log messages either to android.util.Log, through Method handles looked up once in
 * the static initializer, or to standard output. Each public method hands its cached handle, a
 * one-letter level and its messages to log. log invokes the handle when it is non-null and
 * returns. If the handle is null, or invoking it throws one of the caught reflection exceptions,
 * log prints a formatted line instead, plus a second line holding the throwable's stack trace if
 * one was given. Handles are looked up only when java.vm.name equals "Dalvik"; elsewhere all stay
 * null, so every call prints.
 */
package app.logging;

import android.util.Log;

import app.time.CalendarFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Reflectively calls {@link Log} methods on Dalvik. Otherwise, or if the call
 * fails, prints the level, a timestamp and the messages to standard output,
 * followed by the stack trace of the throwable, if any.
 */
public class ReflectiveLog
{
    /**
     * Handles for the two-String Log methods; the *Throwable ones take a third Throwable argument.
     * All are null off Dalvik, and any whose lookup did not complete.
     */
    private static final Method verboseMethod;
    private static final Method debugMethod;
    private static final Method infoMethod;
    private static final Method warnMethod;
    private static final Method warnThrowableMethod;
    private static final Method errorMethod;
    private static final Method errorThrowableMethod;

    static
    {
        if (System.getProperty("java.vm.name").equals("Dalvik"))
        {
            // Locals let each final field be assigned exactly once after the try, whatever the try
            // throws.
            Method verbose = null;
            Method debug = null;
            Method info = null;
            Method warn = null;
            Method warnThrowable = null;
            Method error = null;
            Method errorThrowable = null;
            // Lookups run in this order, so if one getMethod throws, the handles found before it
            // keep their values and the rest stay null.
            try
            {
                verbose = Log.class.getMethod("v", new Class<?>[] {
                        String.class, String.class
                });
                debug = Log.class.getMethod("d", new Class<?>[] {
                        String.class, String.class
                });
                info = Log.class.getMethod("i", new Class<?>[] {
                        String.class, String.class
                });
                warn = Log.class.getMethod("w", new Class<?>[] {
                        String.class, String.class
                });
                warnThrowable = Log.class.getMethod("w", new Class<?>[] {
                        String.class, String.class, Throwable.class
                });
                error = Log.class.getMethod("e", new Class<?>[] {
                        String.class, String.class
                });
                errorThrowable = Log.class.getMethod("e", new Class<?>[] {
                        String.class, String.class, Throwable.class
                });

            }
            catch (NoSuchMethodException e)
            {
                // Lookup failures are only printed; the class still loads, and callers fall back
                // to standard output for the missing handles.
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }

            verboseMethod = verbose;
            debugMethod = debug;
            infoMethod = info;
            warnMethod = warn;
            warnThrowableMethod = warnThrowable;
            errorMethod = error;
            errorThrowableMethod = errorThrowable;
        }
        else
        {
            verboseMethod = null;
            debugMethod = null;
            infoMethod = null;
            warnMethod = null;
            warnThrowableMethod = null;
            errorMethod = null;
            errorThrowableMethod = null;
        }
    }

    /**
     * Formats the current time with the given pattern through CalendarFormat; it is recomputed on
     * every printed line.
     */
    private static String timestamp()
    {
        return CalendarFormat.format(Calendar.getInstance(), "yyyy/MM/dd HH:mm:ss.SS");
    }

    public ReflectiveLog()
    {
    }

    public static void info(String msg1, String msg2)
    {
        log(infoMethod, "I", msg1, msg2, null);
    }

    /**
     * Joins level, timestamp and both messages with single spaces, e.g. "W <timestamp> Net
     * timeout"; a null message prints as "null" through %s.
     */
    private static void printLine(String level, String msg1, String msg2)
    {
        StringBuilder fmtBuilder = new StringBuilder();
        fmtBuilder.append("%s %s %s %s");
        String fmt = fmtBuilder.toString();
        System.out.println(String.format(fmt, new Object[] {
                level, timestamp(), msg1, msg2
        }));

    }

    public static void warnWithThrowable(String msg1, String msg2, Throwable t)
    {
        log(warnThrowableMethod, "W", msg1, msg2, t);
    }

    /**
     * Shared path for every public method: method picks the Log call, level is used only by the
     * fallback, and t decides the argument count.
     */
    private static void log(Method method, String level, String msg1, String msg2, Throwable t)
    {
        if (method != null)
        {
            try
            {
                // The argument array must match the handle's arity, so two-String handles are only
                // ever passed with a null t by the public methods.
                if (t != null)
                {
                    method.invoke(null, new Object[] {
                            msg1, msg2, t
                    });
                }
                else
                {
                    method.invoke(null, new Object[] {
                            msg1, msg2
                    });
                }
                // Returning here is the only way to skip the fallback, so output goes to exactly
                // one place when the reflective call succeeds.
                return;
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }

        // Fallback to printing to System.out.
        printLine(level, msg1, msg2);
        // The trace goes out as a second line, reusing msg1 with the full multi-line trace in
        // place of msg2.
        if (t != null)
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            t.printStackTrace(printWriter);
            printLine(level, msg1, stringWriter.toString());
        }
    }

    public static void warn(String msg1, String msg2)
    {
        log(warnMethod, "W", msg1, msg2, null);
    }

    public static void errorWithThrowable(String msg1, String msg2, Throwable t)
    {
        log(errorThrowableMethod, "E", msg1, msg2, t);
    }

    public static void error(String msg1, String msg2)
    {
        log(errorMethod, "E", msg1, msg2, null);
    }
}
