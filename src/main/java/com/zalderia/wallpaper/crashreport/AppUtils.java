/*
 * Static helpers for default SharedPreferences access, network and storage checks, ad counters,
 * the "Hd Backgrounds" image folder, alarm scheduling, date formatting and device statistics used
 * in crash reports. Saved images are named Nature_<id>_<name>.jpg: isImageDownloaded and
 * findImagePath build that name and loadSavedImages parses it back, so the three must change
 * together. Many methods catch their own exceptions and return a fallback ("", null, false, 0 or a
 * fixed default) instead of throwing. The ad counters live in preferences: callers increment them,
 * and the should-show checks read and reset them.
 */
package com.zalderia.wallpaper.crashreport;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.android.alarmservice.AlarmReceiver;
import com.android.objects.ImageData;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.MyApplication;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.zalderia.wallpaper.dialog.Dialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {
    /**
     * Passed to ErrorLogger.reportError, which puts it on the CLASS line of the report.
     */
    public static String TAG = "Utils";

    /**
     * Writes synchronously with commit(), so the value is stored when the method returns;
     * commit()'s boolean result is ignored. All six preference helpers share the default
     * SharedPreferences file, which also holds keys such as "ad_counter", "send_push" and
     * "REPEAT_TIME".
     */
    public static void putStringPref(Context ctx, String key, String state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, state);
        edit.commit();
    }

    public static String getStringPref(Context ctx, String key, String def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(key, def);
    }

    /**
     * The boxed Integer is unboxed for putInt, so passing null throws NullPointerException.
     */
    public static void putIntPref(Context ctx, String key, Integer state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, state);
        edit.commit();
    }

    /**
     * The default is unboxed as well, so a null def throws even when the key exists.
     */
    public static Integer getIntPref(Context ctx, String key, Integer def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt(key, def);
    }

    /**
     * A null Boolean throws NullPointerException on unboxing, as with putIntPref.
     */
    public static void putBooleanPref(Context ctx, String key, Boolean state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, state);
        edit.commit();
    }

    public static boolean getBooleanPref(Context ctx, String key, Boolean def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(key, def);
    }


    /**
     * Only the mobile and Wi-Fi network types are checked, and "connecting" counts as available. A
     * missing ConnectivityManager or any exception yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if ((mobile != null && mobile.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting()))
                    return true;
                else return false;
            } else return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, or the literal "No DeviceId" when it is null, empty
     * or reading it throws.
     */
    public static String getDeviceId(Context context) {
        String deviceId;
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(deviceId == null){
                deviceId = "No DeviceId";
            }else if(deviceId.length()<=0){
                deviceId = "No DeviceId";
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            deviceId = "No DeviceId";
        }
        return deviceId;
    }

    /**
     * Reads versionName from this package's own PackageInfo and returns "Undefined" when the
     * lookup throws.
     */
    public static String getAppVersion(Context context) {
        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            appVersion = "Undefined";
        }
        return appVersion;
    }

    /**
     * Pixel width from the current display metrics, which depends on orientation; 480 if the
     * resources can't be read.
     */
    public static int getScreenWidth(Context context) {
        int screenSize;
        try {
            screenSize = context.getResources().getDisplayMetrics().widthPixels;
        } catch (Exception exception) {
            exception.printStackTrace();
            screenSize = 480;
        }
        return screenSize;
    }

    /**
     * Counts one event toward the ad threshold; shouldShowAd reads and resets the same key.
     */
    public static void incrementAdCounter(Context context) {
        Integer adCount = AppUtils.getIntPref(context, "ad_counter", 0);
        adCount++;
        AppUtils.putIntPref(context, "ad_counter", adCount);
    }

    /**
     * Check-and-reset: once the counter reaches 7, or more if checks were skipped, it is set back
     * to 0 and true is returned, so a second call right after returns false. With one increment
     * before each check, true comes on every 7th check. Any failure returns false and leaves the
     * counter unchanged.
     */
    public static boolean shouldShowAd(Context context) {
        boolean shouldShowAd = false;
        try {
            int adCounter = AppUtils.getIntPref(context, "ad_counter", 0);
            if (adCounter >= 7) {
                AppUtils.putIntPref(context, "ad_counter", 0);
                shouldShowAd = true;
            }
        } catch (Exception exception) {
            ErrorLogger.logException(exception);
        }

        return shouldShowAd;
    }


    /**
     * Counts toward the direct-ad threshold under its own key, independent of "ad_counter".
     */
    public static void incrementDirectAdCounter(Context context) {
        Integer adCount = AppUtils.getIntPref(context, "ad_direct_counter", 0);
        adCount++;
        AppUtils.putIntPref(context, "ad_direct_counter", adCount);
    }

    /**
     * Same scheme as shouldShowAd with threshold 2: with one increment before each check, every
     * second check returns true and the counter goes back to 0.
     */
    public static boolean shouldShowDirectAd(Context context) {
        boolean shouldShowAd = false;
        try {
            int adCounter = AppUtils.getIntPref(context, "ad_direct_counter", 0);
            if (adCounter >= 2) {
                AppUtils.putIntPref(context, "ad_direct_counter", 0);
                shouldShowAd = true;
            }
        } catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
        return shouldShowAd;
    }

    /**
     * Deletes the file if present, then always calls deleteFromLibrary, even when the file was
     * absent or delete() returned false. A null file throws inside the try, and the exception is
     * reported rather than thrown.
     */
    public static void removeDownloadedFile(Context context, File downloadFile) {
        try {
            if (downloadFile.exists()) {
                ErrorLogger.logDebug("removeFromDownload" ,"exists");
                if (downloadFile.delete()) {
                    ErrorLogger.logDebug("removeFromDownload"," deleted from download folder" );
                }
            } else {
                ErrorLogger.logDebug("removeFromDownload"," file not exist to delete from download folder" );
            }
            AppUtils.deleteFromLibrary(context, downloadFile);
        } catch (Exception exception) {
            ErrorLogger.reportError(context, TAG, exception);
        }
    }

    /**
     * Passes the file to MyApplication.refreshGallery; a failed cast or call is reported, not
     * thrown.
     */
    public static void deleteFromLibrary(Context context, File downloadFile) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.refreshGallery(downloadFile);
        } catch (Exception exception) {
            ErrorLogger.reportError(context, TAG, exception);
        }
    }

    /**
     * Passes the file to MyApplication.logGalleryScan, with failures reported the same way.
     */
    public static void addToLibrary(Context context, File downloadFile) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.logGalleryScan(downloadFile);
        } catch (Exception exception) {
            ErrorLogger.reportError(context, TAG, exception);
        }
    }

    /**
     * API 11 and later get the Holo light dialog theme without an action bar, and older versions
     * get the light no-title theme. prepareImageDirectory builds its dialog on this context.
     */
    public static ContextThemeWrapper getThemedContext(Activity activity) {
        ContextThemeWrapper themedContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            themedContext = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            themedContext = new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
        }
        return themedContext;
    }

    /**
     * True only in the MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the Nature_<id>_<name>.jpg name and checks that the file exists in the folder
     * returned by prepareImageDirectory. Calling that with isForceScan false may create the folder
     * as a side effect but never shows its dialog.
     */
    public static boolean isImageDownloaded(Activity activity, ImageData imageData) {
        boolean imageDownloaded = false;
        try {


            String nameOfFile = "Nature" + "_" + imageData.id + "_" + imageData.name + ".jpg";
            String dirPath = prepareImageDirectory(activity, false);
            File imgFile = new File(dirPath, nameOfFile);
            if (imgFile != null && imgFile.exists()) {
                imageDownloaded = true;
            }

        } catch (Exception exception) {
            ErrorLogger.reportError(activity, TAG, exception);
        }

        return imageDownloaded;
    }


    /**
     * Scans the folder for the first path, in listFiles order, that contains the
     * Nature_<id>_<name>.jpg name. The test is a substring match, so any file whose path contains
     * that text matches. Unlike prepareImageDirectory, this does no mount or permission check.
     * Returns null when nothing matches, when the folder is missing or after a reported exception.
     */
    public static String findImagePath(Activity activity, ImageData imageData) {

        try {
            String strResult = "";
            String nameOfFile = "Nature" + "_" + imageData.id + "_" + imageData.name + ".jpg";
            File mediaStorage = new File(Environment.getExternalStorageDirectory(), "Hd Backgrounds");
            if (mediaStorage.isDirectory()) {
                File[] listFile = mediaStorage.listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    String strFileFullPath = listFile[i].getAbsolutePath();
                    if (strFileFullPath.contains(nameOfFile)) {
                        strResult = strFileFullPath;
                        break;
                    }
                }
                // An empty result means no file matched; it is turned into null so callers get a
                // single not-found value.
                if (!(strResult.length() > 0)) {
                    strResult = null;
                }
                return strResult;
            }
        } catch (Exception exception) {
            ErrorLogger.reportError(activity, TAG, exception);
        }

        return null;
    }

    /**
     * Counts '_' characters; loadSavedImages accepts only file names with exactly two. A null
     * string throws NullPointerException.
     */
    public static int countUnderscores(String string) {
        int totalCount = 0;
        for (int iterator = 0; iterator < string.length(); iterator++) {

            if (string.charAt(iterator) == '_')
                totalCount++;
        }
        return totalCount;
    }


    /**
     * Rebuilds ImageData entries from the folder's files, newest first. It returns an empty list
     * when storage is unmounted or the folder is absent. Example: "Nature_42_sunset.jpg" has two
     * underscores and yields id "42" and name "sunset". "Nature_42_red_sky.jpg" has three and is
     * skipped, so names containing '_' never come back here.
     */
    public static ArrayList<ImageData> loadSavedImages() {

        ArrayList<ImageData> imageDataArrayList = new ArrayList<>();

        if (isExternalStorageMounted()) {
            File mediaStorage = new File(Environment.getExternalStorageDirectory(), "Hd Backgrounds");
            if (mediaStorage.isDirectory()) {
                File[] listFiles = mediaStorage.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    ImageData imageData = new ImageData();
                    String fileFullPath = listFiles[i].getAbsolutePath();
                    // The test runs on the full path, so it passes whenever "Nature" appears
                    // anywhere in the path, not only as the file name prefix.
                    if (fileFullPath.contains("Nature")) {
                        String strFileName = "" + listFiles[i].getName();
                        int countUnderscores = AppUtils.countUnderscores(strFileName);
                        if (countUnderscores == 2) {
                            // The limit of 3 caps the split at three parts: split[1] is the id and
                            // split[2] is the name plus extension. Every ".jpg" occurrence in that
                            // part is removed, so other extensions stay in the name.
                            String[] split = strFileName.split("_", 3);
                            String fileId = split[1];
                            String fileName = split[2].replace(".jpg", "");
                            if (fileId != null && fileName != null) {
                                imageData.id = fileId;
                                imageData.name = fileName;
                                imageData.sdcardPath = fileFullPath;
                                imageData.lastModified = listFiles[i].lastModified();
                                imageDataArrayList.add(imageData);
                            }
                        }
                    }
                }
                // newest first
                Collections.sort(imageDataArrayList, new Comparator<ImageData>() {
                    @Override
                    public int compare(ImageData first, ImageData other) {
                        return compareByModified(first, other);
                    }

                    // Sorts in descending lastModified order because the older file compares
                    // greater. Collections.sort is stable, so files with equal times keep their
                    // listFiles order.
                    public int compareByModified(ImageData first, ImageData other) {

                        if (first.lastModified < other.lastModified) {
                            return 1;
                        } else if (first.lastModified == other.lastModified) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            }
        }

        return imageDataArrayList;
    }

    /**
     * Returns the absolute path of the "Hd Backgrounds" folder under the storage root captured in
     * AppConstants, creating the folder if needed. It returns "" when storage isn't mounted,
     * WRITE_EXTERNAL_STORAGE isn't granted or the folder still can't be created. mkdirs is tried
     * twice, each time on a fresh File, and dirPath is set only after a final exists() check.
     */
    public static String prepareImageDirectory(final Activity activity, boolean isForceScan) {


        String dirPath = "";

            ErrorLogger.logDebug(TAG,"canReadWritePermission");
            if (AppUtils.isExternalStorageMounted() && hasStoragePermission(activity)) {
                ErrorLogger.logDebug(TAG,"isSDcardMounted && hasExternalStoragePermission");
                File file = new File(AppConstants.externalStorageDir, "Hd Backgrounds");
                ErrorLogger.logDebug(TAG,"External Storage: " + file.getAbsolutePath());
                if (!file.exists()) {
                    ErrorLogger.logDebug(TAG,"!file.exists() try 1");
                    if (!file.mkdirs()) {
                        ErrorLogger.logDebug(TAG,"Problem creating wallpaper folder");
                    }
                }


                file = new File(AppConstants.externalStorageDir, "Hd Backgrounds");
                if (!file.exists()) {
                    ErrorLogger.logDebug(TAG,"!file.exists() try 2");
                    if (!file.mkdirs()) {
                        ErrorLogger.logDebug(TAG,"Problem creating wallpaper folder");
                    }
                }


                file = new File(AppConstants.externalStorageDir, "Hd Backgrounds");
                if (file.exists()) {
                    dirPath = file.getAbsolutePath();
                    ErrorLogger.logDebug(TAG,"External Storage dirPath: " + dirPath);
                }


                File sdcard = new File(AppConstants.externalStorageDir);
                // Reached only when both creation attempts failed while the storage root itself is
                // present; without isForceScan the failure is silent.
                if (sdcard.exists() && !file.exists()) {
                    if (isForceScan) {
                        try {
                            // The event is tracked before the dialog is shown, and its failure is
                            // swallowed so the dialog still appears.
                            AnalyticsUtils.trackEvent(activity, "Google Play Store", "Sd Card Scanner", activity.getString(R.string.btn_sdcard_scan));
                        } catch (Exception exception) {
                            ErrorLogger.logException(exception);
                        }

                        // The OK button only dismisses: nothing retries folder creation, and
                        // dirPath is still returned empty.
                        new Dialog.Builder(AppUtils.getThemedContext(activity))
                                .content(activity.getString(R.string.sdcard_scan_message))
                                .positiveText(R.string.btn_ok)
                                .setColor(R.color.bg_theme_system)
                                .callback(new Dialog.DialogCallback() {
                                    @Override
                                    public void onPositive(Dialog dialog) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception exception) {
                                            ErrorLogger.reportError(activity, TAG, exception);
                                        }
                                    }
                                })
                                .show();
                    }
                }
            }
        return dirPath;


    }

    /**
     * Checks the WRITE_EXTERNAL_STORAGE grant at run time; it never requests the permission.
     */
    public static boolean hasStoragePermission(Context ctx) {
        int res = ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns an int from start to end inclusive. The double lies in [start, end + 1), Math.round
     * maps it to start..end + 1, and the final comparison folds end + 1 back into end. Example:
     * randomInRange(6, 21) draws from [6, 22), which rounds to 6..22, and 22 becomes 21.
     */
    public static int randomInRange(int start, int end) {

        //will add pad with endnumber so we will have random in between true values
        int round = Math.round((float) (start + (Math.random() * ((end - start) + 1))));
        return round < end ? round : end;

    }



    /**
     * Comma-joins trimmed ids, then removes every remaining space, including spaces inside an id:
     * " 12" and "3 4" give "12,34". An empty list gives "", and a null id throws
     * NullPointerException to the caller.
     */
    public static String joinImageIds(ArrayList<ImageData> imageDataArrayList) {
        StringBuilder imageIds = new StringBuilder();
        for (ImageData imageData : imageDataArrayList) {
            if (imageIds.length() > 0) {
                imageIds.append(",");
            }
            imageIds.append(imageData.id.trim());
        }
        String str = imageIds.toString().replace(" ", "");
        ErrorLogger.logDebug("", "" + str);
        return str;
    }

    /**
     * Returns an epoch-millisecond time freq to freq + 3 days ahead, at a random hour from 6 to 21
     * and minute from 1 to 59, with seconds and milliseconds zeroed. Example: freq 1 lands 1 to 4
     * days ahead. The days are added before the clock fields are set, so with freq 0 the result
     * can be earlier today than now. If anything throws, AppConstants.timeoutMillis is returned
     * instead.
     */
    public static long computeNextAlarmTime(int freq) {
        long nextAlarmTimeMillis = AppConstants.timeoutMillis;
        try {
            ErrorLogger.logDebug(TAG, "freq:" + freq);


            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            calendar.add(Calendar.DAY_OF_YEAR, randomInRange(freq, freq + 3));
            calendar.set(Calendar.HOUR_OF_DAY, randomInRange(6, 21)); //6AM-9PM
            calendar.set(Calendar.MINUTE, randomInRange(1, 59));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Date nextDate = calendar.getTime();
            // The formatter only feeds the two logDebug calls, which do nothing.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS aa", Locale.US);
            ErrorLogger.logDebug(TAG, simpleDateFormat.format(date));
            ErrorLogger.logDebug(TAG, simpleDateFormat.format(nextDate));
            nextAlarmTimeMillis = nextDate.getTime();
        } catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
        return nextAlarmTimeMillis;
    }

    /**
     * The alarm restarts only when forceRestart is true and "send_push" is set, which defaults to
     * true. forceRestart false always stops the alarm, whatever the preference says. "REPEAT_TIME"
     * is read only for a debug log.
     */
    public static void scheduleNotification(boolean forceRestart, Context context) {

       String oldTime;

        oldTime = AppUtils.getStringPref(context, "REPEAT_TIME", "N/A");
        ErrorLogger.logDebug(TAG, "notification service previous repeated " + oldTime);


        if (forceRestart) {
            if (AppUtils.getBooleanPref(context, "send_push", true)) {
                AppUtils.restartAlarm(context);
            } else {
                AppUtils.stopAlarm(context);
            }

        } else {
            AppUtils.stopAlarm(context);
        }
    }

    /**
     * Stops before starting so that any alarm already set is cancelled before setAlarm runs.
     */
    public static void restartAlarm(Context context) {
        stopAlarm(context);
        startAlarm(context);
    }

    /**
     * Failures are swallowed, and logDebug does nothing, so they leave no trace.
     */
    public static void startAlarm(Context context) {
        try {
            new AlarmReceiver().setAlarm(context);
        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "In Stop Profile " + e.toString());
        }
    }

    public static void stopAlarm(Context context) {
        try {
            new AlarmReceiver().cancelAlarm(context);
            ErrorLogger.logDebug(TAG, "after stoping : Alarm is not active");

        } catch (Exception e) {
            ErrorLogger.logDebug(TAG, "In Stop Profile " + e.toString());
        }
    }

    /**
     * Parses both yyyy-MM-dd strings and returns the whole days from userDate to currentDate. A
     * week apart gives 7, the reversed order gives a negative count, and a string that does not
     * parse gives 0. The divisor 86,400,000 fits in an int, and the subtraction runs in long
     * before the cast.
     */
    public static int daysBetween(String userDate, String currentDate){

        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // UTC has no daylight-saving change, so every day between the two dates is 24 hours.
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        int count = 0;
        try {
            Date startDate = myFormat.parse(userDate);
            Date currentDay = myFormat.parse(currentDate);
            if(startDate !=null && currentDay !=null) {
                count = (int) ((currentDay.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24));
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return count;
    }

    /**
     * Parses aDate with fromPattern and formats it with toPattern, both in the default locale and
     * time zone. For example, "yyyy-MM-dd" to "dd/MM/yyyy" reorders the fields. Unparsable input
     * returns "". An invalid fromPattern throws from the constructor, which is outside the try.
     */
    public static String reformatDate(String aDate, String fromPattern, String toPattern) {
        String finalDate = "";

        SimpleDateFormat fromFormat = new SimpleDateFormat(fromPattern, Locale.getDefault());

        try {
            Date date = fromFormat.parse(aDate);
            SimpleDateFormat sdf = new SimpleDateFormat(toPattern, Locale.getDefault());
            finalDate = sdf.format(date);

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return finalDate;
    }

    /**
     * Renders epoch milliseconds in the default locale and time zone. An invalid pattern throws
     * from the constructor before the try is reached.
     */
    public static String formatTimestamp(long timestampInMs, String pattern){
        SimpleDateFormat myFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        String formattedDate = "";
        try {
            Date date = new Date(timestampInMs);
            formattedDate = myFormat.format(date);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Counts installed packages without FLAG_SYSTEM, so updated system apps, which keep that flag,
     * count as system. Any failure returns 0 rather than a partial count.
     */
    public static int countNonSystemApps(Context aContext) {
        int count = 0;

        try {
            PackageManager pm = aContext.getPackageManager();
            List<ApplicationInfo> packages= pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo applicationInfo : packages) {
                if (!isSystemApp(applicationInfo)) {
                    count ++;
                }
            }
        }catch (Exception ex){
            ErrorLogger.logException(ex);
            count = 0;
        }
        return count;
    }

    private static boolean isSystemApp(ApplicationInfo info) {
        return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Same MEDIA_MOUNTED test as isExternalStorageMounted; the external-space methods use this
     * one.
     */
    public static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Free bytes on the data partition are the available blocks times the block size, passed to
     * formatBytes. StatFs returns both as int, but they are held in longs, so the product is
     * computed in long and cannot overflow int range. Returns "" on failure.
     */
    public static String getFreeInternalSpace() {
        String freespace = "";
        try {
            File internalDir = Environment.getDataDirectory();
            StatFs stats = new StatFs(internalDir.getPath());
            long blockSize = stats.getBlockSize();
            long availBlocksOnDevice = stats.getAvailableBlocks();
            freespace = formatBytes(availBlocksOnDevice * blockSize);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return freespace;
    }

    /**
     * Same computation using the total block count in place of the available blocks.
     */
    public static String getTotalInternalSpace() {
        String totalspace = "";
        try {
            File internalDir = Environment.getDataDirectory();
            StatFs stats = new StatFs(internalDir.getPath());
            long blockSize = stats.getBlockSize();
            long totalBlocksOnDevice = stats.getBlockCount();
            totalspace = formatBytes(totalBlocksOnDevice * blockSize);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return totalspace;
    }

    /**
     * Returns "" without querying StatFs when external storage isn't mounted.
     */
    public static String getFreeExternalSpace() {
        String freespace = "";
        try {

            if (isExternalStorageReady()) {
                File externalDir = Environment.getExternalStorageDirectory();
                StatFs stats = new StatFs(externalDir.getPath());
                long blockSize = stats.getBlockSize();
                long availBlocksOnDevice = stats.getAvailableBlocks();
                freespace = formatBytes(availBlocksOnDevice * blockSize);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return freespace;
    }

    public static String getTotalExternalSpace() {
        String totalspace = "";
        try {
            if (isExternalStorageReady()) {
                File externalDir = Environment.getExternalStorageDirectory();
                StatFs stats = new StatFs(externalDir.getPath());
                long blockSize = stats.getBlockSize();
                long totalBlocksOnDevice = stats.getBlockCount();
                totalspace = formatBytes(totalBlocksOnDevice * blockSize);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return totalspace;
    }

    /**
     * Divides by 1024 at most twice, truncating each time, so MB is the largest unit. It then
     * inserts a comma every three digits. Examples: 512 gives "512", 1,536 gives "1KB", and
     * 2,147,483,648 gives 2,048 after two divisions, so "2,048MB".
     */
    public static String formatBytes(long sizeInBytes) {
        String formattedSize ="";
        try {
            long size = sizeInBytes;
            String suffix = null;

            if (size >= 1024) {
                suffix = "KB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = "MB";
                    size /= 1024;
                }
            }

            StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

            // Inserting from the right means each new comma lands left of those already placed, so
            // their indices never shift.
            int commaOffset = resultBuffer.length() - 3;
            while (commaOffset > 0) {
                resultBuffer.insert(commaOffset, ',');
                commaOffset -= 3;
            }

            if (suffix != null) resultBuffer.append(suffix);
            formattedSize =  resultBuffer.toString();
        }catch (Exception ex){
            ErrorLogger.logException(ex);
        }

        return formattedSize;
    }

}
