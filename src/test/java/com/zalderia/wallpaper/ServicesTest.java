/*
 * These tests cover the background work around MyApplication. They check the AlarmReceiver that
 * posts a notification about a kept image and reschedules itself, ErrorLogger's reports sent only
 * when online, the uncaught-exception handler, and the tracker's hits for screens, events and ads.
 * Alarm checks read Robolectric's shadow AlarmManager and NotificationManager, report checks read
 * report.log through log, and tracker checks read app.tracker.hits(). The default
 * uncaught-exception handler is saved before each test and restored after it, because the crash
 * test installs its own and setting up SplashActivity replaces it.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.android.alarmservice.AlarmReceiver;
import com.android.objects.ImageData;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestBase {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Gives the application a two-image list, ids 1 and 2 named wall01 and wall02, so the
     * notification text must be one of those names.
     */
    private void keepTwoImages() {
        ArrayList<ImageData> list = new ArrayList<>();
        for (String id : new String[]{"1", "2"}) {
            ImageData data = new ImageData();
            data.id = id;
            data.name = "wall0" + id;
            list.add(data);
        }
        app.setImageList(list);
    }

    /**
     * The default handler found before the test, put back by restoreHandler.
     */
    private Thread.UncaughtExceptionHandler originalHandler;

    @Before
    public void keepHandler() {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    private ScheduledAlarm alarm() {
        // Checks that the next alarm is an RTC_WAKEUP broadcast addressed to AlarmReceiver.
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    /** Days ahead * 100 + hour of the next alarm, after checking it lies 1-4 days ahead, 06:00-22:00. */
    private int assertAlarmInWindow() {
        // The trigger time is read in the system time zone, and days are counted as calendar days
        // from today.
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm().getTriggerAtMs()), ZoneId.systemDefault());
        long days = ChronoUnit.DAYS.between(LocalDate.now(), at.toLocalDate());
        assertTrue("days ahead " + days, days >= 1 && days <= 4);
        assertTrue("hour " + at.getHour(), at.getHour() >= 6 && at.getHour() < 22);
        // Encodes the slot as days * 100 + hour, so an alarm two days ahead at 21:xx returns 221.
        return (int) days * 100 + at.getHour();
    }

    private boolean reportHas(String text) {
        try {
            // Any exception while reading, such as a log not yet written, counts as not found, so
            // waitFor keeps polling.
            return log("report.log").contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    private List<Map<String, String>> hits() {
        return app.tracker.hits();
    }

    // Start schedules the alarm; the receiver notifies about the kept wallpaper and reschedules.
    @Test
    public void alarmNotifiesAboutKeptWallpaperAndReschedules() {
        // An alarm already exists when the test starts; it is cancelled so that the check at the
        // end sees only the receiver's new one.
        assertAlarmInWindow();
        keepTwoImages();
        alarms.cancel(alarm().operation);

        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        String text = posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.equals("wall01") || text.equals("wall02"));
        // APP_NOTIFY_DATA stores JSON whose name field matches the posted text.
        assertTrue(AppUtils.getStringPref(app, "APP_NOTIFY_DATA", "").contains("\"name\":\"" + text + "\""));
        assertEquals(app.getString(R.string.app_name), posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens SplashActivity.
        assertTrue(shadowOf(posted.get(0).contentIntent).isActivityIntent());
        assertEquals(SplashActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertAlarmInWindow();
    }

    // With notifications switched off the receiver posts nothing and schedules nothing.
    @Test
    public void alarmWithPushOffDoesNothing() {
        keepTwoImages();
        alarms.cancel(alarm().operation);
        // With send_push false, the receiver posts no notification and leaves no alarm.
        AppUtils.putBooleanPref(app, "send_push", false);

        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    // The random alarm time covers the whole window, first and last day, 06:xx and 21:xx.
    @Test
    public void alarmTimesSpanTheWholeWindow() {
        Set<Integer> days = new HashSet<>();
        Set<Integer> hours = new HashSet<>();
        // Over 600 draws, both end days (1 and 4) and both end hours (6 and 21) must turn up.
        for (int i = 0; i < 600; i++) {
            new AlarmReceiver().setAlarm(app);
            int slot = assertAlarmInWindow();
            days.add(slot / 100);
            hours.add(slot % 100);
        }
        assertTrue(days.toString(), days.contains(1) && days.contains(4));
        assertTrue(hours.toString(), hours.contains(6) && hours.contains(21));
    }

    // reportError posts class, message, trace and agent online; nothing offline.
    @Test
    public void reportErrorPostsOnlyOnline() throws Exception {
        setOnline(false);
        // This first report is made offline and must never reach the log.
        ErrorLogger.reportError(app, "Tag", new IllegalStateException("offline failure"));
        setOnline(true);
        ErrorLogger.reportError(app, "Tag", new IllegalStateException("online failure"));

        assertTrue(waitFor(() -> reportHas("online failure")));
        // The user agent stored under .hd_wallpaper_backup must also be sent as the User-Agent
        // header.
        String agent = AppUtils.getStringPref(app, ".hd_wallpaper_backup", "");
        assertTrue(agent, agent.endsWith("(21;2.1)"));
        String report = log("report.log");
        assertTrue(report, report.contains("CLASS : Tag"));
        assertTrue(report, report.contains("MESSAGE : online failure"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: online failure"));
        // The stack trace is included, down to this test method's frame.
        assertTrue(report, report.contains("at com.zalderia.wallpaper.ServicesTest.reportErrorPostsOnlyOnline"));
        assertTrue(report, report.contains("User-Agent=" + agent));
        assertFalse(report, report.contains("offline failure"));
    }

    // An uncaught exception is reported and tracked before it is handed on to the previous handler.
    @Test
    public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // This handler asserts that the crash is already in the report when it is called, so
        // reporting must come before handing on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            assertTrue(reportHas("java.lang.RuntimeException: uncaught crash"));
            handedOn.add(e);
        });
        setOnline(true);
        // After the splash is set up, the default handler is the one that reports, tracks, and
        // then passes the crash to the handler set above.
        Robolectric.buildActivity(SplashActivity.class).setup();
        RuntimeException crash = new RuntimeException("uncaught crash");
        // The current default handler is called directly instead of throwing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        assertTrue(waitFor(() -> reportHas("java.lang.RuntimeException: uncaught crash")));
        // The crash is also tracked as an exception hit whose description starts with the class's
        // simple name and message.
        assertTrue(hits().stream().anyMatch(hit -> "exception".equals(hit.get("hitType"))
                && hit.get("description").startsWith("RuntimeException: uncaught crash")));
    }

    // A tile tap is an event, the dashboard a screen; destroying the splash dispatches the hits.
    @Test
    public void screensAndEventsGoToTrackerAndSplashDispatches() {
        setOnline(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A tap on the gallery tile is tracked as an event with the tile's label; setting up the
        // dashboard tracks a "Dashboard" screenview.
        splash.get().findViewById(R.id.lygallery).performClick();
        assertTrue(hits().stream().anyMatch(hit -> "event".equals(hit.get("hitType"))
                && "Google Play Store".equals(hit.get("category")) && "Splash".equals(hit.get("action"))
                && app.getString(R.string.gallery).equals(hit.get("label"))));

        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertTrue(hits().stream().anyMatch(hit -> "screenview".equals(hit.get("hitType"))
                && "Dashboard".equals(hit.get("screenName"))));

        // Destroying the splash dispatches the hits, leaving none pending.
        splash.pause().stop().destroy();
        assertTrue(hits().isEmpty());
    }

    // Ad labels take the category slot, the device the action, Play services the label.
    @Test
    public void adLabelsAreRearranged() {
        // screen_information is appended to manufacturer:model to form the action of ad hits.
        AppUtils.putStringPref(app, "screen_information", " (1 X 2 Dpi-3)");
        // For an ad event, the label moves into the category. Without the com.google.android.gms
        // package installed, the label reports that service as not available.
        app.trackEvent("Google Play Store", "Startapp Ad", "Banner Add Displayed");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // With that package installed, the next ad hit reports it as available.
        app.trackEvent("Google Play Store", "Admob Ad", "interstitial add displayed");
        // A non-ad event keeps its category, action and label unchanged.
        app.trackEvent("Google Play Store", "Splash", "Gallery");

        List<Map<String, String>> hits = hits();
        String device = Build.MANUFACTURER + ":" + Build.MODEL + " (1 X 2 Dpi-3)";
        assertEquals(3, hits.size());
        assertEquals("Banner Add Displayed", hits.get(0).get("category"));
        assertEquals(device, hits.get(0).get("action"));
        assertEquals("Google Play Service Not Available", hits.get(0).get("label"));
        assertEquals("interstitial add displayed", hits.get(1).get("category"));
        assertEquals("Google Play Service Available", hits.get(1).get("label"));
        assertEquals("Google Play Store", hits.get(2).get("category"));
        assertEquals("Splash", hits.get(2).get("action"));
        assertEquals("Gallery", hits.get(2).get("label"));
    }
}
