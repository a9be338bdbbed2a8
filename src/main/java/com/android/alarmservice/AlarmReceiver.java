/*
 * Posts a notification about the saved wallpaper and re-arms a one-shot alarm that fires this
 * receiver again. onReceive reads the "send_push" switch, rebuilds an ImageData from the JSON
 * stored under "APP_NOTIFY_DATA", and notifies through showNotification. It then calls setAlarm.
 * setAlarm and cancelAlarm share alarmIntent, so cancelAlarm matches the alarm that setAlarm set.
 */
package com.android.alarmservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.objects.ImageData;
import com.google.gson.Gson;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.SplashActivity;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;

import java.util.Date;

/**
 * Fires at a random time one to four days ahead, posts a notification about a wallpaper from the
 * last list and sets the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Passed as the tag with every error this receiver reports.
     */
    private String tag = AlarmReceiver.class.getSimpleName();
    private static final String CHANNEL_ID = "wallpapers";

    @Override
    public void onReceive(Context context, Intent intent) {
        // With pushes switched off, nothing is re-armed either, so the chain of alarms ends until
        // setAlarm is called again.
        if (AppUtils.getBooleanPref(context, "send_push", true)) {
            try {
                // Gson returns null for an empty string, so with nothing saved no notification is
                // posted; malformed JSON throws and is reported below.
                ImageData imageData = new Gson().fromJson(AppUtils.getStringPref(context, "APP_NOTIFY_DATA", ""), ImageData.class);
                if (imageData != null) {
                    showNotification(context, imageData);
                }
            } catch (Exception e) {
                ErrorLogger.reportError(context, tag, e);
            }
            // Outside the try, so a bad saved item still re-arms the alarm.
            setAlarm(context);
        }
    }

    private void showNotification(Context context, ImageData imageData) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later drop notifications that have no channel, so the channel is
            // created before the builder is made with its id.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, SplashActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setSmallIcon(android.R.drawable.ic_menu_gallery)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(imageData.name)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A fixed id of 1 makes each new notification replace the previous one instead of
        // stacking.
        manager.notify(1, builder.build());
    }

    public void setAlarm(Context context) {
        long time = AppUtils.computeNextAlarmTime(1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent(context));
        // Stores Date's toString text, not milliseconds, so readers get a human-readable time.
        AppUtils.putStringPref(context, "REPEAT_TIME", "" + new Date(time));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    /**
     * Request code 0 and an intent that targets only this class make every call return a matching
     * PendingIntent, which is what lets cancel find the alarm that set registered.
     */
    private PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
