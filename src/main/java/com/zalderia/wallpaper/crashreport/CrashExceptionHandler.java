package com.zalderia.wallpaper.crashreport;

import android.app.Activity;
import android.os.AsyncTask;

import com.zalderia.wallpaper.analytics.AnalyticsUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the handler that was the default when this was constructed, and chains to it after
 * reporting.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private Activity activity;

    public CrashExceptionHandler(Activity a) {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.activity = a;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        exception.printStackTrace(printWriter);
        String trace = stackTrace.toString();
        printWriter.close();

        // Reporting runs on a background task, awaited for up to 10 seconds so the send can finish
        // before the default handler ends the process. Offline, the default handler runs at once.
        if (AppUtils.isNetworkAvailable(activity)) {
            AsyncTask<String, String, Void> sender = new CrashReportSender(activity).execute(trace);
            AnalyticsUtils.trackException(activity, thread, exception);
            try {
                sender.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        //call original handler
        defaultUEH.uncaughtException(thread, exception);
    }
}
