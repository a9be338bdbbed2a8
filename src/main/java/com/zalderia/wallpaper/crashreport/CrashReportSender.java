/*
 * Sends one crash or error report as a URL-encoded form POST from a background AsyncTask. The
 * first execute argument is the report body. sendReport adds the app name and package, Build.ID,
 * manufacturer and model with any stored "screen_information", the installed-app count and storage
 * figures, and the app, Android and SDK versions. It posts them to ImageUrlBuilder.getReportUrl
 * under field names supplied by ReportFields. ErrorLogger.reportError starts the task without
 * waiting, while CrashExceptionHandler waits up to 10 seconds for it.
 */
package com.zalderia.wallpaper.crashreport;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.api.ImageUrlBuilder;
import com.zalderia.wallpaper.api.ReportFields;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

public class CrashReportSender extends AsyncTask<String, String, Void> {
    private Context context;

    public CrashReportSender(Context context) {
        this.context = context;
    }



    @Override
    protected Void doInBackground(String... strings){
        return sendReport(strings);
    }

    /**
     * Every field starts as "" and the collection steps share one try, so the POST is attempted
     * even if collecting fails. An exception there leaves that field and every later one empty;
     * for example, calling with no argument fails at strings[0]. Always returns null.
     */
    protected Void sendReport(String... strings) {
        ErrorLogger.logDebug("CustomExceptionHandler","Sending to server...");

        String packageName = "";
        String deviceId = "";
        String deviceModelName = "";
        String stacktrace = "";
        String versionName = "";
        String androidVersion = "";
        String sdkVersion = "";

        try {

            // Application Package Name
            packageName = context.getString(R.string.app_name) + "(" + context.getPackageName() + ")";

            //Device ID
            deviceId = "" + Build.ID;

            //Device model
            deviceModelName = Build.MANUFACTURER + ": " + Build.MODEL;
            // Replaces the plain model string with one that also carries the stored
            // "screen_information" preference; if reading it throws, the first value is kept.
            try {
                //Device model + screen info
                deviceModelName = Build.MANUFACTURER + ":" + Build.MODEL + AppUtils.getStringPref(context, "screen_information", "");
            } catch (Exception exception) {
                ErrorLogger.logException(exception);
            }

            //Stacktrace
            stacktrace = strings[0];
            // The device statistics are prepended to the body as "<br>"-separated lines. If
            // gathering them throws, stacktrace stays the raw body assigned just above.
            try {
                stacktrace = "USER_APP_COUNT : " + AppUtils.countNonSystemApps(context) + "<br>" +
                        "USER_INTERNAL_FREE_MEMORY : " + AppUtils.getFreeInternalSpace() + "<br>" +
                        "USER_INTERNAL_AVAIL_MEMORY : " + AppUtils.getTotalInternalSpace() + "<br>" +
                        "USER_EXTERNAL_FREE_MEMORY : " + AppUtils.getFreeExternalSpace() + "<br>" +
                        "USER_EXTERNAL_AVAIL_MEMORY : " + AppUtils.getTotalExternalSpace() + "<br>" + "\n" + strings[0];
            } catch (Exception exception) {
                exception.printStackTrace();
            }


            //App Version
            versionName = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            //Android Version
            androidVersion = "Android:" + Build.VERSION.RELEASE;

            //SDK Version
            sdkVersion = "" + Build.VERSION.SDK_INT;

        } catch (Exception exception) {
            ErrorLogger.logException(exception);
        }

        try {
            ErrorLogger.logDebug("CustomExceptionHandler","Sending to server...");
            // A new client is built for each report. The response entity is read in full, but the
            // text goes only to logDebug, which does nothing.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpRequest = new HttpPost(ImageUrlBuilder.getReportUrl(context));
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // The User-Agent comes from the ".hd_wallpaper_backup" preference and is empty when
            // that is unset.
            httpRequest.addHeader("User-Agent", AppUtils.getStringPref(context, ".hd_wallpaper_backup", ""));
            List<BasicNameValuePair> formParams = new ArrayList<>();
            ReportFields reportFields = new ReportFields();
            formParams.add(new BasicNameValuePair(reportFields.getKeyField(), reportFields.getKeyValue()));
            formParams.add(new BasicNameValuePair(reportFields.getAppCodeField(), "21"));
            formParams.add(new BasicNameValuePair(reportFields.getAppNameField(), packageName));
            formParams.add(new BasicNameValuePair(reportFields.getDeviceIdField(), deviceId));
            formParams.add(new BasicNameValuePair(reportFields.getDeviceModelField(), "" + deviceModelName));
            formParams.add(new BasicNameValuePair(reportFields.getStacktraceField(), stacktrace));
            formParams.add(new BasicNameValuePair(reportFields.getVersionNameField(), versionName));
            formParams.add(new BasicNameValuePair(reportFields.getAndroidVersionField(), androidVersion));
            formParams.add(new BasicNameValuePair(reportFields.getSdkVersionField(), sdkVersion));
            formParams.add(new BasicNameValuePair(reportFields.getStoreField(), "Google Play Store"));
            ErrorLogger.logDebug("CustomExceptionSend", "" + formParams.toString());
            httpRequest.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
            ErrorLogger.logDebug("CustomExceptionSend","" + EntityUtils.toString(httpClient.execute(httpRequest).getEntity()));

        } catch (Exception exception) {
            // Network or encoding failures end the task quietly, because logException does
            // nothing.
            ErrorLogger.logException(exception);
        }
        return null;
    }
}
