/*
 * Static entry points that forward tracker setup, events, screen views, crashes and dispatch to
 * the MyApplication instance reached through the context's application context. Each call casts
 * getApplicationContext() to MyApplication, so an application of another class throws
 * ClassCastException. That failure is caught like any other, so no exception reaches the caller.
 * Four methods send failures through ErrorLogger.reportError under the "GoogleAnalyticsUtils" tag.
 */
package com.zalderia.wallpaper.analytics;

import android.content.Context;

import com.zalderia.wallpaper.MyApplication;
import com.zalderia.wallpaper.crashreport.ErrorLogger;

public class AnalyticsUtils {

    private static String TAG = "GoogleAnalyticsUtils";


    public static void initTracker(Context context) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.initTracker();
        } catch (Exception exception) {
            ErrorLogger.reportError(context, TAG, exception);
        }
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.trackEvent(category, action, label);
        } catch (Exception exception) {
            ErrorLogger.reportError(context, TAG, exception);
        }
    }

    public static void trackScreen(Context context, String screenTag) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.trackScreen(screenTag);
        } catch (Exception exception) {
            ErrorLogger.reportError(context, TAG, exception);
        }
    }


    public static void trackException(Context context, Thread thread, Throwable exception) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.trackCrash(thread, exception);
        } catch (Exception exception2) {
            ErrorLogger.reportError(context, TAG, exception2);
        }
    }

    /**
     * Unlike the other methods, a failure here goes only to ErrorLogger.logException, which does
     * nothing, so no report is sent.
     */
    public static void closeTracker(Context context) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.dispatchAnalytics();
        } catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

}
