/*
 * Writes one crash report text file in the app's files directory and later offers it through a
 * share chooser, attached by way of FileProvider. The file holds header lines (UTC crash time, app
 * oid, build environment, build sha, release version and, if set, the selected event oid), then a
 * blank gap and the stack trace. saveCrashReportToFile must run before sendCrashReportViaEmail for
 * an attachment to exist; otherwise the intent carries only subject and body. getInstance creates
 * the one instance on its first call.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {

    /**
     * The name is fixed, so each save replaces the previous report, and crashReportExists and
     * sendCrashReportViaEmail find the same file.
     */
    private static final String mCrashFileName = "crash_report.txt";

    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Save a crash report to a file (overwriting any previous crash report). You can send this crashReport as an
     * attachment until sendCrashReportViaEmail is called.
     * @param e the exception that caused the crash
     */
    public void saveCrashReportToFile(Throwable e) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The format ends in z, and with the zone set to UTC the printed zone is UTC, matching the
        // Calendar built in the same zone.
        format.setTimeZone(tz);

        String currentUTCTime = "CC App Crash Date: " + format.format(Calendar.getInstance(tz).getTime());
        String ccAppOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String buildEnvironment = "CC Build Environment: "
                + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: "
                + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // This string is always built, but it is only written when the selected event oid is
        // non-empty.
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File file = getCrashFile();
        // Deleting first ensures that no part of an older report survives the new one.
        if (file.exists()) {
            file.delete();
        }

        // Creates the files directory if it does not yet exist, so that createNewFile can succeed.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            file.createNewFile();
            PrintWriter writer = new PrintWriter(file);
            writer.println(currentUTCTime);
            writer.println(ccAppOid);
            writer.println(buildEnvironment);
            writer.println(buildSha);
            writer.println(releaseVersion);
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                writer.println(eventOid);
            }

            // println of "\n\n" puts three line breaks between the header and the stack trace.
            writer.println("\n\n");
            e.printStackTrace(writer);
            // Closing flushes the writer; without it the trace could stay buffered and never reach
            // the file.
            writer.close();
        } catch (IOException e1) {
            // Do nothing, the crash report is simply not written.
        }
    }

    /**
     * Lets callers decide whether there is a report to offer before calling
     * sendCrashReportViaEmail.
     */
    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    private File getCrashFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), mCrashFileName);
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        intent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // NEW_TASK is required when starting an activity from a context that is not an Activity.
        // createChooser does not carry it over, so the chooser below gets it too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the chosen app read the content URI of the attached file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File crashFile = getCrashFile();
        if (crashFile.exists()) {
            // getUriForFile throws IllegalArgumentException if this authority is not configured
            // for the file's directory.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                    "com.pelnenix.appDykuEhK3ss.file.provider", crashFile));
        }

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.universal_action_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gets the email address that the crash report should be sent to.
     */
    protected String getEmailRecipient() {
        User user = User.getInstance();
        String email;
        // App-level admins get the report at their own display email; every other user gets a
        // fixed address.
        if (user.isAdminAtAppLevel()) {
            email = User.getInstance().getDisplayEmail();
        } else {
            email = "crash-reports@example.com";
        }
        return email;
    }

    /**
     * Get the subject of the crash report email
     */
    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // The subject resource is formatted with the app display name as its argument; the body
        // below follows the same pattern.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    /**
     * Get the body of the crash report email
     */
    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
