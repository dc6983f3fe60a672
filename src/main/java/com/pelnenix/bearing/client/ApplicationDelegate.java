/*
 * Keeps the application context in a static field for code that has no Context of its own, and
 * installs a process-wide uncaught exception handler. That handler writes a crash report and then
 * hands the same thread and exception to whichever handler was installed before.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

public class ApplicationDelegate extends Application {

    private static Context context;

    /**
     * Returns null until onCreate has run; after that it is the application context, which lives
     * as long as the process.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Every uncaught exception leaves a crash report, then goes on to the handler that was there.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                CrashReporter.getInstance().saveCrashReportToFile(e);
                // With no earlier handler, the exception stops here once the report is saved.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, e);
                }
            }
        });
    }
}
