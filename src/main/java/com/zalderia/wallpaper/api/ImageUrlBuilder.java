/*
 * Builds the request addresses and parameter sets that the app sends to the wallpaper server.
 * Every address is the server_url string resource plus a path. Image ids are passed through
 * Uri.encode, so an id with reserved characters stays one query value. buildParams gathers app and
 * device facts, and two saved preferences, into one RequestParams.
 */
package com.zalderia.wallpaper.api;

import android.content.Context;
import android.net.Uri;

import com.android.objects.ImageData;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.loopj.android.http.RequestParams;
import com.zalderia.wallpaper.crashreport.AppUtils;

/**
 * The server's addresses, under the server_url setting.
 */
public class ImageUrlBuilder {

    private static String server(Context context) {
        return context.getString(R.string.server_url);
    }

    public static String getListUrl(Context context) {
        return server(context) + "/list";
    }

    /**
     * start and count go into the request as given, with no parsing or range check.
     */
    public static RequestParams buildPageParams(Context context, String start, String count) {
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("count", count);
        return params;
    }

    public static String buildImageUrl(Context context, ImageData imageData, int size) {
        // For id "a b" and size 300 this gives server_url + "/image?id=a%20b&size=300".
        return server(context) + "/image?id=" + Uri.encode(imageData.id) + "&size=" + size;
    }

    public static String getDownloadUrl(Context context, ImageData imageData) {
        return server(context) + "/download?id=" + Uri.encode(imageData.id);
    }

    public static String getUpdateUrl(Context context) {
        return server(context) + "/update";
    }

    /**
     * The app and device facts the app keeps, for the data backup.
     */
    public static RequestParams buildParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("package", context.getPackageName());
        params.put("version", AppUtils.getAppVersion(context));
        params.put("device_id", AppUtils.getDeviceId(context));
        // A preference that was never saved is sent as an empty value rather than left out.
        params.put("agent", AppUtils.getStringPref(context, ".hd_wallpaper_backup", ""));
        params.put("screen", AppUtils.getStringPref(context, "screen_information", ""));
        return params;
    }

    public static String getReportUrl(Context context) {
        return server(context) + "/report";
    }
}
