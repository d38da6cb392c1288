/*
 * Uncaught-exception handler that records a crash's stack trace as a state_changed event with
 * cycle "99" and uploads the queued events. It then passes the exception to whichever handler was
 * the default when this object was constructed, so the platform's usual crash handling still
 * follows.
 */
package com.elverio.asobo.analytics;

import android.content.Context;

import com.elverio.util.AppLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Context myContext) {
        context = myContext;
        // Read in the constructor, before this object is installed as the default, so it holds the
        // previous handler rather than this one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // Renders the full stack trace into a string, so it can be sent as the "exception"
        // parameter.
        e.printStackTrace(printWriter);
        String stacktrace = writer.toString();
        AppLog.debug("StackTrace = " + stacktrace);

        Map<String, Object> params = new HashMap<>();
        params.put("exception", stacktrace);
        AnalyticsLogger.logStateChanged(params, "99");

        AppLog.debug("++++++ 落ちる前に TD ログ転送 ++++++++");
        // Uploads before delegating, because the default handler normally ends the process.
        AnalyticsLogger.flush();

        defaultHandler.uncaughtException(t, e);
    }
}
