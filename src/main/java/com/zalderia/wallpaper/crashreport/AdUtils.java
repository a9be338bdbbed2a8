/*
 * Gives the screens the Play Store links and share intents they launch, and answers which ad
 * network to use from the application's Play services check. Every store link starts from one base
 * address: the app page uses the package name, and the developer page uses the publisher_id
 * resource. shareImage first has the media scanner index the file. It then sends the content uri
 * it gets back as the share stream.
 */
package com.zalderia.wallpaper.crashreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.MyApplication;

/**
 * Ad network choice and the store, share and screen helpers the screens use.
 */
public class AdUtils {

    public static final String TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID";
    private static final String STORE_URL = "https://play.google.com/store/apps/";

    /**
     * AdMob where Google Play services is installed, otherwise StartApp.
     */
    public static boolean isAdmobEnabled(Context context) {
        // The application context must be MyApplication, or the cast throws ClassCastException.
        return ((MyApplication) context.getApplicationContext()).isPlayServicesAvailable();
    }

    public static String getAppUrl(Context context) {
        // For package "a.b" this yields STORE_URL + "details?id=a.b".
        return STORE_URL + "details?id=" + context.getPackageName();
    }

    public static void rateApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAppUrl(activity))));
    }

    public static void openMoreApps(Activity activity) {
        // The publisher name is encoded so that spaces or reserved characters stay inside the id
        // query value.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + "developer?id=" + Uri.encode(activity.getString(R.string.publisher_id)))));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_txt) + " " + getAppUrl(activity));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.shareapp)));
    }

    /**
     * Shares a saved image through the media store's uri for it, as the set-as-wallpaper path does.
     */
    public static void shareImage(final Activity activity, String path, final String text) {
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, final Uri uri) {
                // The scan callback may arrive off the main thread, so the chooser is started on
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.putExtra(Intent.EXTRA_TEXT, text + " " + getAppUrl(activity));
                            activity.startActivity(Intent.createChooser(intent, text));
                        } catch (Exception e) {
                            ErrorLogger.reportError(activity, "AdUtils", e);
                        }
                    }
                });
            }
        });
    }

    public static int getScreenHeight(Context context) {
        // Height of the current display in pixels, read from the resources' display metrics.
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
