/*
 * Logging facade whose logDebug, logInfo and logException discard their input. Only reportError
 * produces output, by sending the error to the report server through CrashReportSender.
 */
package com.zalderia.wallpaper.crashreport;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorLogger {

    // no-op
    public static void logDebug(String tag, String message) {
    }

    // no-op
    public static void logInfo(String tag, String message) {
    }

    /**
     * Skipped for a null context or when no network is available. The task is started but not
     * awaited, so the caller continues at once. The body joins className, the message and the full
     * stack trace with "<br>".
     */
    public static void reportError(Context context, String className, Exception exception) {
        if (context != null && AppUtils.isNetworkAvailable(context)) {
            StringWriter stackTrace = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stackTrace);
            exception.printStackTrace(printWriter);
            String trace = stackTrace.toString();
            printWriter.close();
            try {
                new CrashReportSender(context).execute("CLASS : " + className + "<br>" + "MESSAGE : " + exception.getMessage() + "<br><br>" + trace);
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }
        }
    }

    // no-op
    public static void logException(Exception exception) {
    }
}
