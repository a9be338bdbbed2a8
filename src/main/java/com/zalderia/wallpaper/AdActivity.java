/*
 * Supplies the banner ads, interstitial ads and storage-permission checks that activities
 * extending it share. loadBanner picks Admob or StartApp through AdUtils.isAdmobEnabled. A failed
 * Admob banner clears its view and falls back to a StartApp banner, and a loaded banner starts
 * visibilityToggler on the shared handler, which keeps hiding and showing adContainer until
 * hideBanner or onDestroy removes it. Interstitials run through refreshInterstitial or
 * handleBackPressAd, which bump AppUtils counters before showInterstitial picks a network; Admob
 * failures again fall back to StartApp. Lifecycle overrides pass pause, resume, destroy and saved
 * state on to the ad objects, and most steps report exceptions to ErrorLogger instead of throwing.
 */
package com.zalderia.wallpaper;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.c;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.zalderia.wallpaper.base.BaseActivity;
import com.zalderia.wallpaper.crashreport.AdUtils;
import com.zalderia.wallpaper.crashreport.AppConstants;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;
import com.zalderia.wallpaper.permissions.AlertDialogHelper;
import com.zalderia.wallpaper.util.PermissionUtils;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

/**
 * Banners need a view with id R.id.adLayout in the subclass layout. adContainer is looked up
 * lazily on the first banner load, so setContentView must already have run by then.
 */
public class AdActivity extends BaseActivity {

    /**
     * Tag passed with every ErrorLogger call in this class, so all reports from here are grouped
     * under one name.
     */
    private String logTag = "LocalBaseActivity";
    /**
     * Returns this, so the anonymous listeners below can pass the enclosing Activity to
     * AnalyticsUtils and ErrorLogger.
     */
    public Activity getActivity() {
        return this;
    }
    private LinearLayout adContainer;
    public AlertDialogHelper permissionHelper = new AlertDialogHelper();
    /**
     * Created in the field initializer, so it posts to the looper of the thread that builds the
     * activity. Every delayed toggle of the banner goes through it.
     */
    public Handler handler = new Handler();

    /**
     * Picks the banner network once per call. A failure to choose or load is reported rather than
     * thrown, leaving the container as it was.
     */
    public void loadBanner(){
        try{
            boolean shouldShowAdmob = AdUtils.isAdmobEnabled(getActivity());
            if(shouldShowAdmob){
                loadAdmobBanner();
            }else{
                loadStartAppBanner();
            }
        }catch(Exception ex){
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    private com.google.android.gms.ads.e adView;
    /**
     * Listener attached to each Admob banner view. Its overrides below track analytics, update
     * bannerShown and restart or stop the visibility cycle.
     */
    com.google.android.gms.ads.a admobListener = new com.google.android.gms.ads.a() {
        @Override
        public void a(int errorCode) {
            super.a(errorCode);
            ErrorLogger.logDebug(logTag, "Banner onFailedToReceiveAd");
            try {
                bannerShown = false;
                if (adView != null) {
                    adView.d();
                    adView = null;
                }
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                hideBanner();
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Admob Ad", "Banner Failed To ReceiveAd");
            } catch (Exception exc) {
                ErrorLogger.reportError(getActivity(), logTag, exc);
            }
            // Sits outside the try, so the StartApp fallback still runs if the cleanup or the
            // tracking above throws.
            loadStartAppBanner();

        }

        @Override
        public void a() {
            super.a();
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Admob Ad", "Banner Add Displayed");
                bannerShown = true;
                handler.removeCallbacks(visibilityToggler);
                handler.postDelayed(visibilityToggler, 3000);
            } catch (Exception exc) {
                ErrorLogger.reportError(getActivity(), logTag, exc);
            }
        }

        @Override
        public void b() {
            super.b();
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Admob Ad", "Banner Add Clicked");
            } catch (Exception exc) {
                ErrorLogger.reportError(getActivity(), logTag, exc);
            }
        }

        @Override
        public void c() {
            super.c();
        }

        @Override
        public void d() {
            super.d();
        }
    };

    /**
     * Throws on failure instead of reporting, so callers such as loadBanner must catch.
     * bannerShown stays false until the listener's success callback runs.
     */
    public void loadAdmobBanner() {
        bannerShown = false;
        // The container is looked up and given its layer type only on the first load. Later loads
        // reuse the cached reference.
        if (adContainer == null) {
            adContainer = findViewById(R.id.adLayout);
            try{
                // Software layer on API 21 and Nexus devices
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.MODEL.toLowerCase().contains("nexus") ){
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }catch (Exception ex){
                ErrorLogger.reportError(getActivity(), logTag, ex);
            }
        }

        adView = new com.google.android.gms.ads.e(this);
        adView.a("YOUR_BANNER_AD_UNIT_ID");
        adView.a(com.google.android.gms.ads.d.g);
        adView.a(admobListener);
        // Emptying the container first keeps only one ad view in it, so a StartApp banner left
        // from an earlier load is dropped.
        adContainer.removeAllViews();
        adContainer.addView(adView);

        c adRequest = new c.a().a();
        adView.a(adRequest);
    }

    /**
     * Built in the field initializer with this, before onCreate has run. It is shared by the
     * back-press and interstitial paths and by the lifecycle forwarding.
     */
    StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Unlike the Admob path, this schedules the toggle cycle right away, 3 s after the banner is
     * added, without waiting for the ad to arrive.
     */
    public void loadStartAppBanner() {
        try {
            ErrorLogger.logDebug(logTag, "loadStartAppBanner");
            bannerShown = false;
            if (adContainer == null) {
                adContainer = findViewById(R.id.adLayout);
                try{
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.MODEL.toLowerCase().contains("nexus") ){
                        adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }catch (Exception ex){
                    ErrorLogger.reportError(getActivity(), logTag, ex);
                }
            }

            startAppBanner = new Banner(this);
            startAppBanner.setBannerListener(startAppBannerListener);
            adContainer.removeAllViews();
            adContainer.addView(startAppBanner);
            handler.removeCallbacks(visibilityToggler);
            handler.postDelayed(visibilityToggler, 3000);

            // Unlike the check inside the null branch, this runs on every call, so the software
            // layer is applied even when the container was already cached.
            try{
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.MODEL.toLowerCase().contains("nexus") ){
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }catch (Exception ex){
                ErrorLogger.reportError(getActivity(), logTag, ex);
            }

        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }

    }

    Banner startAppBanner;
    /**
     * Listener for StartApp banners. On success it re-adds the banner so the container holds only
     * this view, then resets the 3 s toggle timer.
     */
    BannerListener startAppBannerListener = new BannerListener() {
        @Override
        public void onReceiveAd(View v) {
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Startapp Ad", "Banner Add Displayed");
            } catch (Exception exc) {
                ErrorLogger.reportError(getActivity(), logTag, exc);
            }

            bannerShown = true;
            adContainer.removeAllViews();
            adContainer.addView(startAppBanner);
            handler.removeCallbacks(visibilityToggler);
            handler.postDelayed(visibilityToggler, 3000);
        }
        @Override
        public void onFailedToReceiveAd(View v) {
            ErrorLogger.logDebug(logTag, "startAppBanner onFailedToReceiveAd");
            try {
                bannerShown = false;
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                hideBanner();
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Startapp Ad", "Banner Failed To ReceiveAd");
            } catch (Exception exc) {
                ErrorLogger.reportError(getActivity(), logTag, exc);
            }
        }

        @Override
        public void onClick(View v) {
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Startapp Ad", "Banner Add Clicked");
            } catch (Exception exc) {
                ErrorLogger.reportError(getActivity(), logTag, exc);
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (adView != null) {
                adView.a();
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
        try {
            if (startAppAd != null) {
                startAppAd.onResume();
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    @Override
    protected void onPause() {
        // The Admob view is handled before super.onPause and StartApp after it. Each step has its
        // own try, so one failure does not skip the rest.
        try {
            if (adView != null) {
                adView.b();
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
        super.onPause();
        try {
            if (startAppAd != null) {
                startAppAd.onPause();
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Removing queued toggles first stops visibilityToggler from running, or re-posting
            // itself, after the activity is destroyed.
            handler.removeCallbacks(visibilityToggler);
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
        try {
            if (adView != null) {
                adView.d();
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // StartApp state is written after the framework has saved its own, into the same bundle.
        try {
            if (startAppAd != null) {
                startAppAd.onSaveInstanceState(outState);
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            // StartApp state is restored before the framework restores the view hierarchy.
            if (startAppAd != null) {
                startAppAd.onRestoreInstanceState(savedInstanceState);
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    com.google.android.gms.ads.h interstitial;

    public void handleBackPressAd(){
        // Nothing happens, and no counter is bumped, while no network is available.
        if(AppUtils.isNetworkAvailable(getActivity())){
            // The counter is raised before AppUtils.shouldShowDirectAd is checked, so the check
            // sees the count that includes this press.
            AppUtils.incrementDirectAdCounter(getActivity());
            if(AppUtils.shouldShowDirectAd(getActivity())){
                boolean shouldShowAdmob = AdUtils.isAdmobEnabled(getActivity());
                if(shouldShowAdmob) {
                    if (startAppAd != null) {
                        startAppAd.onBackPressed();
                    }
                } else{
                    showInterstitial();
                }
            }
        }
    }

    /**
     * Every call raises the ad counter. An interstitial is shown only when AppUtils.shouldShowAd
     * accepts the updated count.
     */
    public void refreshInterstitial() {
        AppUtils.incrementAdCounter(getActivity());
        if(AppUtils.shouldShowAd(getActivity())){
            showInterstitial();
        }
    }

    /**
     * Failures while choosing or starting a load are reported. The ad itself appears later, from
     * the network's callback.
     */
    public void showInterstitial() {
        try {
            boolean shouldShowAdmob = AdUtils.isAdmobEnabled(getActivity());
            if(shouldShowAdmob) {
                loadAdmobInterstitial();
            } else {
                loadStartAppInterstitial();
            }

        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    /**
     * A new object is built on each call, replacing the field. The listener's a() tracks the
     * display and calls b() when interstitial.a() is true, and a(int) falls back to a StartApp
     * interstitial.
     */
    public void loadAdmobInterstitial(){
        interstitial = new com.google.android.gms.ads.h(this);
        interstitial.a("YOUR_INTERSTITIAL_AD_UNIT_ID");
        c adRequest = new c.a().a();
        interstitial.a(adRequest);
        interstitial.a(new com.google.android.gms.ads.a() {
            @Override
            public void a() {
                super.a();
                try {
                    if (interstitial.a()) {
                        try {
                            AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Admob Ad", "Interstitial Add Displayed");
                        } catch (Exception e) {
                            ErrorLogger.reportError(getActivity(), logTag, e);
                        }
                        interstitial.b();
                    }
                } catch (Exception ex) {
                    ErrorLogger.reportError(getActivity(), logTag, ex);
                }
            }

            @Override
            public void a(int i) {
                super.a(i);
                try {
                    loadStartAppInterstitial();
                } catch (Exception ex) {
                    ErrorLogger.reportError(getActivity(), logTag, ex);
                }
            }
        });
    }

    /**
     * Not wrapped in try, so an exception from loadAd reaches the caller. showInterstitial and the
     * Admob fallback both catch it.
     */
    public void loadStartAppInterstitial() {
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.Ad ad) {
                // The ad is shown only if isReady is still true when the receive callback fires.
                // Otherwise nothing is shown and nothing is tracked.
                if (startAppAd.isReady()) {
                    try {
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(Ad ad) {}
                            @Override
                            public void adDisplayed(Ad ad) {
                                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Startapp Ad", "Interstitial Add Displayed");
                            }
                            @Override
                            public void adClicked(Ad ad) {
                                try {
                                    AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Startapp Ad", "Interstitial Add Clicked");
                                } catch (Exception e) {
                                    ErrorLogger.reportError(getActivity(), logTag, e);
                                }
                            }
                            @Override
                            public void adNotDisplayed(Ad ad) {
                                try {
                                    AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Startapp Ad", "Interstitial Failed To ReceiveAd");
                                } catch (Exception e) {
                                    ErrorLogger.reportError(getActivity(), logTag, e);
                                }
                            }

                        });
                    } catch (Exception ex) {
                        ErrorLogger.reportError(getActivity(), logTag, ex);
                    }
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.Ad ad) {
                try {
                    AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Startapp Ad", "Interstitial Failed To ReceiveAd");
                } catch (Exception e) {
                    ErrorLogger.reportError(getActivity(), logTag, e);
                }
            }
        });
    }

    /**
     * Set true only by a banner success callback and false whenever a load starts or fails. It
     * gates restartBannerCycle.
     */
    boolean bannerShown = false;
    /**
     * Starts true, so the first run shows the container. Example: a banner loads at t=0, shows at
     * 3 s, hides at 28 s and shows again at 31 s.
     */
    boolean bannerHidden = true;
    // Alternates the banner: shown for 25 s, hidden for 3 s
    protected Runnable visibilityToggler = new Runnable() {
        @Override
        public void run() {
            if (!bannerHidden) {
                bannerHidden = true;
                if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
                    adContainer.setVisibility(View.GONE);
                }
                // Each run posts the next one itself, so the cycle runs until callbacks are
                // removed by a reload, hideBanner or onDestroy.
                handler.postDelayed(visibilityToggler, 3000);
            } else {
                bannerHidden = false;
                if (adContainer != null && adContainer.getVisibility() == View.GONE) {
                    adContainer.setVisibility(View.VISIBLE);
                }
                handler.postDelayed(visibilityToggler, 25000);
            }
        }
    };

    /**
     * Runs a toggle on the next loop pass, which flips the current state instead of forcing the
     * banner visible. It does nothing before a banner has loaded.
     */
    public void restartBannerCycle() {
        try {
            if(bannerShown){
                handler.removeCallbacks(visibilityToggler);
                handler.post(visibilityToggler);
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    /**
     * Stops the cycle as well as hiding the container, so the container stays gone until a later
     * load posts the toggler again.
     */
    public void hideBanner() {
        try {
            handler.removeCallbacks(visibilityToggler);
            if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
                adContainer.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermissions() {
        try {
            // Defaults to true, so only the first call that reaches the final branch asks the
            // system directly. Later calls show permissionHelper's dialog instead.
            boolean firstTimePermission = AppUtils.getBooleanPref(getActivity(), "firstTimePermission", true);
            // The write rationale is checked before the read one. Each rationale branch requests
            // its own storage permission together with coarse location.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Results come back to the activity's permission callback with
                // AppConstants.notificationId as the request code.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, AppConstants.notificationId);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, AppConstants.notificationId);
            } else {
                if(firstTimePermission) {
                    // The flag is saved before the request, so it is spent even if the user
                    // dismisses the system prompt.
                    AppUtils.putBooleanPref(getActivity(), "firstTimePermission", false);
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, AppConstants.notificationId);
                } else {
                    permissionHelper.showPermissionDialog(getActivity());
                }
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(getActivity(), logTag, ex);
        }
    }

    /**
     * Always true below API 23. From API 23 on, it is true only when both write and read storage
     * permissions are granted, and a missing write permission skips the read check.
     */
    public boolean hasStoragePermissions() {
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
            } else if (PermissionUtils.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
            }
        }
        return hasPermissions;
    }
}
