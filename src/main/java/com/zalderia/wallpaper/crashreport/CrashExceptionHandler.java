package com.zalderia.wallpaper.crashreport;

import android.app.Activity;

import com.zalderia.wallpaper.analytics.AnalyticsUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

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

        // Reporting starts on a background task and is not awaited. The default handler runs right
        // after, whether or not the device is online.
        if (AppUtils.isNetworkAvailable(activity)) {
            new CrashReportSender(activity).execute(trace);
            AnalyticsUtils.trackException(activity, thread, exception);
        }

        //call original handler
        defaultUEH.uncaughtException(thread, exception);
    }
}
