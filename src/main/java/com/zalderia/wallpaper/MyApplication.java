/*
 * Handles process-wide setup and shared state. onCreate schedules notifications, stores the
 * package name and a user-agent string in preferences, then configures the ImageLoader singleton
 * that the activities fetch. It holds an image list and a position for screens to share, and on
 * each new list it stores one randomly chosen image as JSON under APP_NOTIFY_DATA. It wraps
 * media-scanner calls for saved files and passes events, screens and crashes to the tracker field.
 * The tracking methods depend on initTracker having run first, which onCreate does not call; until
 * then their calls fail inside their own try blocks and are only reported.
 */
package com.zalderia.wallpaper;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.android.objects.ImageData;
import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.g;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;

import java.io.File;
import java.util.ArrayList;

public class MyApplication extends Application {

    /**
     * Unset until initTracker runs; dispatchAnalytics catches the failure when it is used before
     * that.
     */
    public c analytics;
    /**
     * Unset until initTracker runs; trackEvent, trackScreen and trackCrash catch and report the
     * failure in that case.
     */
    public g tracker;

    private String tag = this.getClass().getSimpleName();

    /**
     * Always the same list object: setImageList replaces its contents, so a reference taken from
     * getImageList sees later updates.
     */
    private ArrayList<ImageData> imageList = new ArrayList<>();
    /**
     * A plain holder; nothing checks it against the size of imageList.
     */
    private int position = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start, before any activity is created.
        AppUtils.scheduleNotification(true, getApplicationContext());
        AppUtils.putStringPref(getApplicationContext(), "Hd Backgrounds", getApplicationContext().getPackageName());
        try {
            // userAgent is built as "(versionCode;versionName)" and then prefixed with the http.agent
            // property. For versionCode 12 and versionName "1.2", the suffix is "(12;1.2)". A
            // missing package only skips this value.
            String userAgent = "(" + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode + ";" + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName + ")";
            // System.getProperty returns null when http.agent is unset, and concatenation then
            // gives text such as "null(12;1.2)".
            userAgent = System.getProperty("http.agent") + userAgent;
            AppUtils.putStringPref(getApplicationContext(), ".hd_wallpaper_backup", userAgent);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.reportError(getApplicationContext(), tag, e);
        }

        // Runs last, after the preferences are written. It must finish before any activity uses
        // the loader singleton.
        initImageLoader();
    }

    /**
     * Display options cache in memory and on disk, honour EXIF orientation, decode to ARGB_8888
     * and scale exactly. The configuration uses 3 threads, keeps one size per image in memory,
     * names disk files by hash code and puts no size limit on the disk cache.
     */
    public void initImageLoader() {
        try {

            // The true argument asks for external storage first; otherwise the internal cache
            // directory is used.
            File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext(), true);
            ErrorLogger.logDebug(tag, "cacheDir:" + cacheDir.getAbsolutePath());

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.EXACTLY).build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .defaultDisplayImageOptions(options)
                    .build();

            // A second init on an already initialised ImageLoader has no effect, so the first
            // configuration stays in force.
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            ErrorLogger.reportError(getApplicationContext(), tag, e);
        }
    }

    /**
     * Scans the file. When the scan reports a uri, the content row for that uri is deleted and
     * ACTION_MEDIA_MOUNTED is broadcast with it. Errors in the callback are only logged.
     */
    public void refreshGallery(File f) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{f.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            ErrorLogger.logDebug(tag, "Gallery Refreshed Successfully");
                            try {
                                if (path != null)
                                    ErrorLogger.logDebug(tag, "Gallery Refreshed path:" + path);
                                if (uri != null) {
                                    ErrorLogger.logDebug(tag, "Gallery Refreshed uri:" + uri);

                                    // Deletes the entry the scan just reported, with no selection,
                                    // so only that uri is affected.
                                    getApplicationContext().getContentResolver().delete(uri, null, null);

                                    getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
                                }
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    });
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Runs the same scan as refreshGallery but only logs the reported path and uri.
     */
    public void logGalleryScan(File f) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{f.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            ErrorLogger.logDebug(tag, "Gallery Refreshed Successfully");
                            try {
                                if (uri != null)
                                    ErrorLogger.logDebug(tag, "Gallery Refreshed uri:" + uri);
                                if (path != null)
                                    ErrorLogger.logDebug(tag, "Gallery Refreshed path:" + path);
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    });
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }


    /**
     * The copy happens before the try block, so a null list throws to the caller.
     */
    public void setImageList(final ArrayList<ImageData> list) {
        imageList.clear();
        imageList.addAll(list);

        try {
            // Lists with zero or one entry leave the earlier APP_NOTIFY_DATA value in place.
            if (list.size() > 1) {
                // pick a random image for the notification data
                int position = AppUtils.randomInRange(0, list.size() - 1);
                ImageData imageData = list.get(position);
                // Gson serialises the whole ImageData, and that JSON text is what gets stored.
                String cat = new Gson().toJson(imageData);
                ErrorLogger.logDebug(tag, "Category::" + cat);
                AppUtils.putStringPref(getApplicationContext(), "APP_NOTIFY_DATA", "" + cat);
            }
        } catch (Exception e) {
            ErrorLogger.reportError(getApplicationContext(), tag, e);
        }

    }

    public ArrayList<ImageData> getImageList() {
        return imageList;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }


    /**
     * Must run before trackEvent, trackScreen, trackCrash and dispatchAnalytics. It takes the
     * tracking id and app name from resources, and the version and device id from AppUtils.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void initTracker() {
        try {

            analytics = c.a(getApplicationContext());

            analytics.a(1800);
            tracker = analytics.a(getApplicationContext().getString(R.string.ga_trackingId));

            tracker.d(AppUtils.getAppVersion(getApplicationContext()));
            // Set the app name to be tracked
            tracker.b(getApplicationContext().getString(R.string.app_name));

            tracker.c(AppUtils.getDeviceId(getApplicationContext()));

            tracker.a(true);

            tracker.d(true);

            tracker.b(true);

            tracker.a(1800L);

            tracker.a(100.0);

            tracker.c(true);
        } catch (Exception e) {
            ErrorLogger.reportError(getApplicationContext(), tag, e);
        }
    }

    /**
     * Returns true exactly when the package com.google.android.gms is installed; the installed
     * version is not checked.
     */
    public boolean isPlayServicesAvailable() {
        boolean flag = true;
        PackageManager pkManager = getPackageManager();
        try {
            pkManager.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            flag = false;
        }
        ErrorLogger.logDebug("checkPlayServices", "app_installed:" + flag);
        return flag;
    }

    /**
     * Labels matching one of the listed ad labels, with case ignored, are sent as the label, a
     * device string and a Play-services text; any other label is sent with the given category and
     * action. A null label throws inside the try and is reported.
     */
    public void trackEvent(final String cat, final String action, final String label) {
        try {

            if (label.equalsIgnoreCase("Banner Add Clicked")
                    || label.equalsIgnoreCase("Banner Add Displayed")
                    || label.equalsIgnoreCase("Banner Failed To ReceiveAd")
                    || label.equalsIgnoreCase("Interstitial Add Displayed")
                    || label.equalsIgnoreCase("Interstitial Failed To ReceiveAd")
                    || label.equalsIgnoreCase("Native Content Add Displayed")
                    || label.equalsIgnoreCase("Native Install Add Displayed")
                    || label.equalsIgnoreCase("Native Failed To ReceiveAd")

            ) {
                // The ": " form is kept only when reading screen_information throws. Otherwise the
                // text is MANUFACTURER + ":" + MODEL followed by the stored screen information,
                // with no space.
                String brandModel = Build.MANUFACTURER + ": " + Build.MODEL;
                try {
                    brandModel = Build.MANUFACTURER + ":" + Build.MODEL + AppUtils.getStringPref(getApplicationContext(), "screen_information", "");
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }


                // Becomes "Google Play Service Available" or "Google Play Service Not Available",
                // based on isPlayServicesAvailable().
                String play_service_available = "Google Play Service ";
                if (isPlayServicesAvailable()) {
                    play_service_available = play_service_available + "Available";
                } else {
                    play_service_available = play_service_available + "Not Available";
                }

                tracker.a(new d.b()
                        .a(label)
                        .b(brandModel)
                        .c(play_service_available)
                        .a());
            } else {
                tracker.a(new d.b().a(cat).b(action).c(label).a());
            }
        } catch (Exception e) {
            ErrorLogger.reportError(getApplicationContext(), tag, e);
        }
    }

    public void trackScreen(String screenname) {
        try {
            // The screen name is set first, and the following call sends it.
            tracker.a(screenname);
            tracker.a(new d.a().a());
        } catch (Exception e) {
            ErrorLogger.reportError(getApplicationContext(), tag, e);
        }
    }

    /**
     * The thread name comes from Thread.currentThread(), not from the thread argument.
     */
    public void trackCrash(Thread thread, Throwable e) {
        try {
            tracker.a(new d.c()
                    .a(new f(getApplicationContext(), null)
                            .a(Thread.currentThread().getName(), e))
                    .a(false)
                    .a());
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * A failure here is only printed as a stack trace and is not sent to ErrorLogger.
     */
    public void dispatchAnalytics() {
        try {
            analytics.i();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
