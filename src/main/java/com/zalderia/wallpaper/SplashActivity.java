/*
 * Runs the launch screen. On creation it stores screen metrics, starts analytics, installs a
 * process-wide crash handler, clears image caches once the stored update date is more than seven
 * days old, and schedules two delayed tasks on the inherited handler. The init task runs after one
 * second and only with a network; it posts a backup request and loads an ad view, which its
 * listener places in the layout. The rate-us task runs after three seconds and is driven by a
 * launch counter kept in preferences. Gallery and downloads taps need storage permission and a
 * network before they start other activities for a result.
 */
package com.zalderia.wallpaper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.i;
import com.google.android.gms.plus.PlusOneButton;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.zalderia.wallpaper.api.ImageUrlBuilder;
import com.zalderia.wallpaper.crashreport.AdUtils;
import com.zalderia.wallpaper.crashreport.AppConstants;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.CrashExceptionHandler;
import com.zalderia.wallpaper.crashreport.ErrorLogger;
import com.zalderia.wallpaper.dialog.Dialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.startapp.android.publish.StartAppSDK;

import java.util.Date;

public class SplashActivity extends AdActivity {
    private LinearLayout galleryLayout, downloadsLayout;
    private PlusOneButton plusOneButton;
    /**
     * Ad view built by the latest loadAdView call; loadAdView and onDestroy call d() on it when it
     * is not null.
     */
    private i nativeAdView;
    /**
     * Client of the latest backup post, kept so the next startDataBackup can cancel requests still
     * running for this activity before it creates a new client.
     */
    AsyncHttpClient backupClient;
    private String logTag = SplashActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
        setContentView(R.layout.activity_splash);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        try {

            // Builds a string such as " (1080 X 1920 Dpi-420)" from the default display and saves
            // it under "screen_information"; any failure is only logged, so the rest of onCreate
            // still runs.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            String screenInformation = " (" + dm.widthPixels + " X " + dm.heightPixels + " Dpi-" + dm.densityDpi + ")";
            AppUtils.putStringPref(getActivity(), "screen_information", screenInformation);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        AnalyticsUtils.initTracker(getActivity());
        // Replaces the default handler for every thread in the process, so uncaught exceptions
        // after this point go to CrashExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler(getActivity()));

        // The flag is only ever set to true here; nothing in this class clears it when permission
        // is missing.
        if (hasStoragePermissions()) {
            AppUtils.putBooleanPref(getActivity(), "firstTimePermission", true);
        }

        //Refresh when the last update is more than 7 days old
        refreshIfStale();

        galleryLayout = findViewById(R.id.lygallery);
        downloadsLayout = findViewById(R.id.lydownloads);

        downloadsLayout.setOnClickListener(clickListener);
        galleryLayout.setOnClickListener(clickListener);
        plusOneButton = findViewById(R.id.plus_one_standard_button);
        plusOneButton.a(new PlusOneButton.b() {
            @Override
            public void a(Intent plusOneIntent) {
                try {
                    ErrorLogger.logDebug(logTag, "onPlusOneClick");
                    AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.btn_g_plus) + " Click");
                    if (plusOneIntent != null) {
                        startActivityForResult(plusOneIntent, AppConstants.requestCode);
                    }
                } catch (Exception ex) {
                    ErrorLogger.reportError(getActivity(), logTag, ex);
                }

            }
        });

        // Removing before posting leaves at most one pending init run on the handler.
        handler.removeCallbacks(initRunnable);
        handler.postDelayed(initRunnable, 1000);

        // The launch counter goes up once per onCreate unless it is -1, which marks that the user
        // chose to rate. For example, a stored 4 becomes 5, and the delayed task then meets its
        // threshold of 5.
        if (AppUtils.getIntPref(getActivity(), "rateus_count", 0) != -1) {
            AppUtils.putIntPref(getActivity(), "rateus_count", (AppUtils.getIntPref(getActivity(), "rateus_count", 0) + 1));
            handler.removeCallbacks(rateUsRunnable);
            handler.postDelayed(rateUsRunnable, 3000);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            plusOneButton.a(AdUtils.getAppUrl(getActivity()), AppConstants.requestCode);
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }

    }

    public void refreshIfStale() {
        // With no stored date, "01-01-2016" is used, so the first launch after install always
        // finds the data stale.
        String last_update = AppUtils.getStringPref(getApplicationContext(), "last_user_update", "01-01-2016");
        String current_update = AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy");

        String date1 = AppUtils.reformatDate(last_update, "dd-MM-yyyy", "yyyy-MM-dd");
        String date2 = AppUtils.reformatDate(current_update, "dd-MM-yyyy", "yyyy-MM-dd");

        int day_different = AppUtils.daysBetween(date1, date2);
        ErrorLogger.logDebug(logTag,"last_update:"+last_update);
        ErrorLogger.logDebug(logTag,"current_update:"+current_update);
        ErrorLogger.logDebug(logTag,"day_different:"+day_different);
        // Only a gap of more than seven days counts: 8 triggers the refresh and 7 does not.
        if (day_different > 7) {
            try {
                ImageLoader loader = ImageLoader.getInstance();
                if (loader != null) {
                    loader.clearMemoryCache();
                    loader.clearDiskCache();
                    loader.resume();
                    // The new date is written only after both caches are cleared, so a failure
                    // partway leaves the old date and the next launch tries again.
                    AppUtils.putStringPref(getApplicationContext(), "last_user_update", AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy"));
                }
            } catch (Exception ex) {
                ErrorLogger.reportError(getActivity(), logTag, ex);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The permission helper is dismissed on every returning result before the request code
            // is checked.
            permissionHelper.dismiss();
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
        // 9824 comes back from the gallery screen and 111 re-schedules the init run; other codes,
        // including the downloads code 108, do nothing more.
        if (requestCode == 9824) {
            handleBackPressAd();
        } else if (requestCode == 111) {

            handler.removeCallbacks(initRunnable);
            handler.postDelayed(initRunnable, 1000);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // True once a permission request has been made, which stops the tap there; the user
            // has to tap again after granting.
            boolean handled = false;
            if (hasStoragePermissions()) {
            } else {
                handled = true;
                requestStoragePermissions();
            }
            if (!handled) {
                // Without a network an alert is shown instead of opening either screen.
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    try {
                        permissionHelper.dismiss();
                        permissionHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
                    } catch (Exception ex) {
                        ErrorLogger.reportError(getActivity(), logTag, ex);

                    }

                } else {
                    if (v == galleryLayout) {
                        try {
                            AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.gallery));
                            Intent i = new Intent(SplashActivity.this, DashboardActivity.class);
                            // Started for a result so that its return reaches the 9824 branch of
                            // onActivityResult.
                            startActivityForResult(i, 9824);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (v == downloadsLayout) {
                        try {
                            AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.my_downloads));
                            final Intent intent = new Intent(getActivity(), MyGallaryActivity.class);
                            startActivityForResult(intent, 108);
                        } catch (Exception ex) {
                            ErrorLogger.reportError(getActivity(), logTag, ex);
                        }
                    }
                }
            }
        }
    };


    Runnable rateUsRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-reads the counter after the three-second delay, so a rating made in the meantime
            // (-1) stops the prompt. It shows only with a network and a count of at least 5.
            if ((AppUtils.getIntPref(getActivity(), "rateus_count", 0) != -1) && AppUtils.isNetworkAvailable(getActivity()) && AppUtils.getIntPref(getActivity(), "rateus_count", 0) >= 5)
                showRateUsDialog();
        }
    };


    Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // The callback removes its own pending copy, so a second post made while this one
            // waits does not run again.
            handler.removeCallbacks(initRunnable);
            if (AppUtils.isNetworkAvailable(getActivity())) {
                startDataBackup();
                loadAdView();
            }
        }
    };


    public void showRateUsDialog() {
        // The counter is reset as soon as the dialog is built, so the next prompt needs five more
        // launches whichever button is pressed.
        AppUtils.putIntPref(getActivity(), "rateus_count", 0);
        String title = String.format(getString(R.string.rate_us_title), "" + getString(R.string.app_name));
        String desc = String.format(getString(R.string.rate_us_desc), "" + getString(R.string.app_name));
        new Dialog.Builder(AppUtils.getThemedContext(getActivity())).title(title).content(desc).positiveText(R.string.btn_rate_us).negativeText(R.string.btn_remind_later).callback(new Dialog.DialogCallback() {
            @Override
            public void onPositive(Dialog dialog) {
                try {
                    AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us) + " Dialog");
                    // -1 stops both the launch increment and the delayed prompt for good.
                    AppUtils.putIntPref(getActivity(), "rateus_count", -1);
                    AdUtils.rateApp(getActivity());
                } catch (Exception ex) {
                    ErrorLogger.reportError(getActivity(), logTag, ex);
                }
            }

            @Override
            public void onNegative(Dialog dialog) {
                AppUtils.putIntPref(getActivity(), "rateus_count", 0);
            }
        }).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing by any means resets the counter, except after a rating, so -1 is not
                // overwritten.
                if (AppUtils.getIntPref(getActivity(), "rateus_count", 0) != -1) {
                    AppUtils.putIntPref(getActivity(), "rateus_count", 0);
                }
            }
        }).show();


    }


    @Override
    public void onDestroy() {
        // Stops a pending init run and rate-us prompt so they do not start a backup, an ad load or
        // a dialog after the activity is destroyed.
        handler.removeCallbacks(initRunnable);
        handler.removeCallbacks(rateUsRunnable);
        if (nativeAdView != null) {
            nativeAdView.d();
        }
        AnalyticsUtils.closeTracker(getActivity());
        super.onDestroy();
    }


    public void startDataBackup() {
        // Checks the network again, since the method is public and can be called outside the init
        // task.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                RequestParams params = ImageUrlBuilder.buildParams(getActivity());
                if (backupClient != null) {
                    // Cancels this activity's requests on the previous client, so two backup posts
                    // do not run at the same time.
                    backupClient.cancelRequests(getActivity(), true);
                }
                backupClient = new AsyncHttpClient();
                // The timeout is in milliseconds, so 60000 means 60 seconds.
                backupClient.setTimeout(60000);
                // The user agent comes from a preference and is empty when that key was never
                // stored.
                backupClient.setUserAgent(AppUtils.getStringPref(getActivity(), ".hd_wallpaper_backup", ""));
                backupClient.post(getActivity(), ImageUrlBuilder.getUpdateUrl(getActivity()), params, new UpdateDataCallback());
            } catch (Exception ex) {
                ErrorLogger.reportError(getActivity(), logTag, ex);
            }
        }
    }

    private class UpdateDataCallback extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            try {
                // The body is decoded as UTF-8 and only logged when it is not empty; nothing is
                // stored or acted on.
                String responseText = new String(response, "UTF-8");
                if (responseText.length() > 0) {
                    ErrorLogger.logDebug(logTag, "UpdateAppData response:" + responseText);

                }

            } catch (Exception ex) {
                ErrorLogger.reportError(getActivity(), logTag, ex);
            }

        }

        @Override
        public void onFinish() {
            super.onFinish();

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            // Failures are only logged at debug level, and no retry is made.
            ErrorLogger.logDebug(logTag, "error:" + e.getMessage());
        }
    }

    public void onClickMoreApps(View view) {
        try {
            AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.moreapps));
            AdUtils.openMoreApps(getActivity());
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }

    }

    public void onClickRateUs(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                permissionHelper.showMessage(getActivity(), getString(R.string.connection_not_available));
            } else {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.btn_rate_us));
                // Marks the user as having rated, the same as the positive button of the prompt,
                // so the automatic prompt stops.
                AppUtils.putIntPref(getActivity(), "rateus_count", -1);
                AdUtils.rateApp(getActivity());
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    public void onClickShareApp(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                permissionHelper.showMessage(getActivity(), getString(R.string.connection_not_available));
            } else {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.shareapp));
                AdUtils.shareApp(getActivity());
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    public void onClickFeedback(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                permissionHelper.showMessage(getActivity(), getString(R.string.connection_not_available));
            } else {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.feedback));
                // The subject reads "Feedback for <app name> downloaded from Google Play Store".
                String subject = "Feedback for " + getString(R.string.app_name) + " downloaded from ";
                subject = subject + "Google Play Store";

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                // Prefer a Gmail client when one is installed
                PackageManager pm = getPackageManager();
                ResolveInfo bestMatch = null;
                // Each match overwrites the previous one, so with several mail clients that match,
                // the last one returned wins.
                for (final ResolveInfo info : pm.queryIntentActivities(emailIntent, 0))
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                        bestMatch = info;

                // With no match the intent stays implicit, and the system chooses the handling
                // app.
                if (bestMatch != null)
                    emailIntent.setClassName(bestMatch.activityInfo.packageName, bestMatch.activityInfo.name);

                // Errors from the start call, such as no app for ACTION_SEND, are caught below and
                // reported.
                startActivity(emailIntent);

            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }


    private void loadAdView() {

        // Before a new ad view replaces the old one, d() is called on the old one so its reference
        // is not simply dropped.
        if (nativeAdView != null) {
            nativeAdView.d();
        }
        nativeAdView = new i(this);
        nativeAdView.a("YOUR_ADMOB_AD_UNIT_ID");
        nativeAdView.a(new com.google.android.gms.ads.d(320, 150));

        com.google.android.gms.ads.c adRequest = new com.google.android.gms.ads.c.a()
                .b(AdUtils.TEST_DEVICE_ID)
                .a();
        // The listener is attached after the request call, on the same view.
        nativeAdView.a(adRequest);
        nativeAdView.a(adListener);
    }


    /**
     * Only the two overrides with bodies act: a(int) records a failed load in analytics, and a()
     * puts the loaded view on screen.
     */
    private com.google.android.gms.ads.a adListener = new com.google.android.gms.ads.a() {
        @Override
        public void a(int errorCode) {
            super.a(errorCode);
            ErrorLogger.logDebug(logTag, "onAdFailedToLoad : " + errorCode);
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Admob Ad", "Native Failed To ReceiveAd");
            } catch (Exception ex) {
                ErrorLogger.reportError(getActivity(), logTag, ex);
            }
        }

        @Override
        public void c() {
            super.c();
        }

        @Override
        public void a() {
            super.a();
            ErrorLogger.logDebug(logTag, "onAdLoaded : ");
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Admob Ad", "Native Install Add Displayed");
                FrameLayout adlayout = findViewById(R.id.fl_adplaceholder);
                // Clearing the frame first keeps only the newest ad view in the placeholder when
                // the init task runs more than once.
                adlayout.removeAllViews();
                adlayout.addView(nativeAdView);

            } catch (Exception ex) {
                ErrorLogger.reportError(getActivity(), logTag, ex);
            }
        }
    };

}
