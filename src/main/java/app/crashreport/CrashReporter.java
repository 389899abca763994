/*
 * Handles uncaught exceptions by recording each crash through CrashReporter2.saveCrashReport under
 * the type "crash". The record holds the exception's toString, its full stack trace and the thread
 * name. The same exception is then passed to the handler given at construction, if any.
 */
package app.crashreport;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        try {
            Context appContext = this.context;
            String summary = error.toString();
            StringWriter sw = new StringWriter();
            // Renders the whole stack trace, including any causes, into one string.
            error.printStackTrace(new PrintWriter(sw));
            String stack = sw.toString();
            // Single-entry map of extra details; only the thread name is recorded.
            Map details = Collections.singletonMap("thread", thread.getName());
            CrashReporter2.saveCrashReport(appContext, "crash", summary, stack, details);
        } catch (Throwable ignored) {
            // Handler best-effort: não pode explodir nem bloquear o fallback.
        }

        // Repassa para o handler original, se houver.
        Thread.UncaughtExceptionHandler fallback = this.previousHandler;
        if (fallback != null) {
            // Reached even when saving failed, so the earlier handler still receives every crash.
            fallback.uncaughtException(thread, error);
        }
    }
}
