/*
 * Drives the crash reporter through the default uncaught exception handler, as a real crash would,
 * then reads the report file from the app's files directory. It checks the report's header lines
 * and stack trace. It also checks the send intent wrapped in a chooser, whose recipient depends on
 * the user's admin flag, and the toast shown when no app can take it. Event and User keep static
 * state, so setUp resets the selected event and the admin flag before each test.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Event.setSelectedEventOid(null);
        User.getInstance().setAdminAtAppLevel(false);
    }

    @Test
    public void uncaughtExceptionSavesReport() throws Exception {
        // A fresh app must have no report before the first crash.
        assertFalse(CrashReporter.getInstance().crashReportExists());

        crash(new IllegalStateException("boom"));

        String report = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash_report.txt").toPath()));
        assertTrue(CrashReporter.getInstance().crashReportExists());
        // The header is a UTC timestamp then fixed lines, three empty lines, then the exception's
        // toString and its frames. (?s) lets .* run across the remaining lines.
        assertTrue(report.matches("(?s)CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC\n"
                + "CC App Oid: appDykuEhK3ss\nCC Build Environment: development\nCC Build Sha: development\n"
                + "CC Release Version: 1.0\n\n\n\n"
                + "java.lang.IllegalStateException: boom\n\tat .*"));

        // With an event selected, the report gains an event oid line right after the release
        // version.
        Event.setSelectedEventOid("e1");
        crash(new IllegalStateException("again"));
        // The file is read again so the check sees what the second crash wrote.
        report = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash_report.txt").toPath()));
        assertTrue(report.contains("CC Release Version: 1.0\nCC Event Oid: e1\n"));
    }

    @Test
    public void sendStartsChooserOrShowsToast() {
        crash(new IllegalStateException("boom"));

        // Sending needs a saved report, hence the crash above; the intent attaches the report
        // through a file provider URI.
        CrashReporter.getInstance().sendCrashReportViaEmail();
        Intent send = sentIntent();
        assertEquals("text/plain", send.getType());
        assertEquals("crash-reports@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bearing crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The crash report of Bearing is attached.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.pelnenix.appDykuEhK3ss.file.provider/files/crash_report.txt",
                send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // An app-level admin receives the report at the display email.
        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@example.com");
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals("admin@example.com", sentIntent().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With no app to take the intent, a toast says so.
        shadowOf(app).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }

    private void crash(Throwable e) {
        // Invokes the current default handler directly on this thread, so a report is written
        // without the test itself crashing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }

    private Intent sentIntent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT. Reading the started activity
        // also consumes it, so each call sees the next one.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
