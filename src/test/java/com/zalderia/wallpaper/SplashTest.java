/*
 * Robolectric tests that build SplashActivity and check what it does on start, on taps and on
 * later launches. Each test seeds the application's default preferences first, because the
 * activity reads keys such as the launch count and last clear date when it is created. Timed
 * behaviour is checked by advancing the main looper with idle and idleFor from AppTestBase, often
 * to just before and exactly at a delay. Results are read from preferences, the shadow activity's
 * started intents, the latest alert dialog, the latest toast and the update log.
 */
package com.zalderia.wallpaper;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.alarmservice.AlarmReceiver;
import com.google.android.gms.plus.PlusOneButton;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalderia.wallpaper.crashreport.CrashExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The runner supplies the simulated Android environment and the shadows used below.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTestBase {

    private static final String STORE = "https://play.google.com/store/apps/";
    /**
     * The store page for the app's package; the rate and share actions are both compared against
     * it.
     */
    private static final String DETAILS = STORE + "details?id=com.hd.free.nature.wallpaper.backgrounds";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences of the same application, so values the activity commits
     * can be read back here after setupActivity.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Both storage permissions are denied or granted together, so the activity sees one consistent
     * state.
     */
    private final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private String updates() {
        // Any exception from reading the log becomes an AssertionError, failing the test with the
        // cause attached.
        try { return log("update.log"); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Idling after the click runs any work the click posted before the caller asserts on it.
     */
    private static void tap(Activity a, int id) { a.findViewById(id).performClick(); idle(); }

    /**
     * Returns the most recent dialog from any activity in this test, or null if none was shown
     * since the last reset.
     */
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    private static String daysAgo(int days) {
        // Subtracts whole days in milliseconds: for 8 days that is 8 × 86400000 = 691200000. The L
        // suffix makes the product a long, so large counts cannot overflow an int.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    // Home screen, stored agent and screen info, alarm, crash handler, backup and splash ad 1 s later.
    @Test
    public void startShowsHomeAndPostsBackup() throws Exception {
        // The handler is captured before the activity starts, so the test can show that the
        // activity replaced it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(a.findViewById(R.id.lygallery).isShown() && a.findViewById(R.id.lydownloads).isShown());
        assertTrue(a.findViewById(R.id.plus_one_standard_button) instanceof PlusOneButton);
        StringBuilder buttons = new StringBuilder();
        // Each label is followed by ';', so the expected string also ends with one.
        for (int id : new int[]{R.id.btn_more_apps, R.id.btn_rate_us_splash, R.id.btn_share_app, R.id.btn_feedback}) buttons.append(((TextView) a.findViewById(id)).getText()).append(';');
        assertEquals("More Apps;Rate Us;Share App;Feedback;", buttons.toString());
        assertFalse(a.getActionBar().isShowing());
        String agent = prefs.getString(".hd_wallpaper_backup", "");
        // The value stored under the backup key is reused at the log check below.
        assertTrue(agent, agent.endsWith("(21;2.1)"));
        // Expected form is a leading space, then width, height and density in parentheses, e.g. "
        // (480 X 800 Dpi-240)".
        assertTrue(prefs.getString("screen_information", "").matches(" \\(\\d+ X \\d+ Dpi-\\d+\\)"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The scheduled alarm's PendingIntent must target AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);

        ViewGroup ad = a.findViewById(R.id.fl_adplaceholder);
        // At 900 ms the splash ad must not yet have been added.
        idleFor(900);
        assertEquals(0, ad.getChildCount());
        idleFor(100);
        // The backup entry in the update log must carry the same agent string that was stored in
        // preferences.
        assertTrue(waitFor(() -> updates().contains("agent=" + agent)));
        assertEquals(1, ad.getChildCount());
    }

    // Caches are cleared and the date renewed only when the last clear is more than 7 days old.
    @Test
    public void refreshIfStaleClearsAfterSevenDays() throws Exception {
        File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "cached");
        // createNewFile returns false when the file is left over from earlier, so exists() accepts
        // that case too.
        assertTrue(cached.createNewFile() || cached.exists());
        prefs.edit().putString("last_user_update", daysAgo(7)).commit();
        Robolectric.setupActivity(SplashActivity.class);
        // A clear exactly 7 days old is not stale, so the date and the cached file are untouched.
        assertEquals(daysAgo(7), prefs.getString("last_user_update", ""));
        assertTrue(cached.exists());

        prefs.edit().putString("last_user_update", daysAgo(8)).commit();
        Robolectric.setupActivity(SplashActivity.class);
        // At 8 days the date is renewed to today and the disk cache file is gone.
        assertEquals(daysAgo(0), prefs.getString("last_user_update", ""));
        assertFalse(cached.exists());
    }

    // System request, then the app's dialog to settings; offline the connection dialog; online the tiles open their screens.
    @Test
    public void tilesAskForPermissionThenNavigate() throws Exception {
        shadowOf(app).denyPermissions(storage);
        setOnline(false);
        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity shadow = shadowOf(a);
        // Lets the one-second splash ad timer run out before any tile is tapped.
        idleFor(1000);

        tap(a, R.id.lygallery);
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(storage)));
        // The first tap triggers only the system request, not the app's own dialog.
        assertNull(dialog());
        tap(a, R.id.lygallery);
        assertTrue(dialog().isShowing());
        press(BUTTON_POSITIVE);
        Intent details = shadow.getNextStartedActivity();
        // The positive button opens this app's details page in system settings, using a package:
        // data URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + app.getPackageName(), details.getAction() + " " + details.getDataString());

        shadowOf(app).grantPermissions(storage);
        tap(a, R.id.lydownloads);
        // With permission granted but no network, the downloads tile shows the connection dialog
        // instead of navigating.
        assertEquals("No Connection", shadowOf(dialog()).getTitle().toString());
        press(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        // Settings are started for a result with request code 111, which is handed back below.
        assertEquals(111, settings.requestCode);

        setOnline(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        idleFor(1000);
        // Once the result arrives online, a new update log line containing "package=" is expected.
        assertTrue(waitFor(() -> updates().contains("package=")));

        tap(a, R.id.lygallery);
        assertEquals(DashboardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tap(a, R.id.lydownloads);
        assertEquals(MyGallaryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    // A start with permission re-arms the system request for a later revoke.
    @Test
    public void grantedStartRearmsSystemRequest() {
        prefs.edit().putBoolean("firstTimePermission", false).commit();
        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        // A start with permission granted sets the flag back to true.
        assertTrue(prefs.getBoolean("firstTimePermission", false));
        shadowOf(app).denyPermissions(storage);
        tap(a, R.id.lygallery);
        assertNotNull(shadowOf(a).getLastRequestedPermission());
    }

    // Launches are counted; the 5th, online, prompts after 3 s; Rate opens the store and stops the prompt for good.
    @Test
    public void rateUsPromptsOnFifthLaunch() {
        prefs.edit().putInt("rateus_count", 3).commit();
        Robolectric.setupActivity(SplashActivity.class);
        // One launch raises the count from 3 to 4, and at 4 no prompt appears.
        assertEquals(4, prefs.getInt("rateus_count", 0));
        idleFor(3000);
        assertNull(dialog());

        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        // On the 5th launch the prompt is absent at 2900 ms and must appear at exactly 3000 ms.
        idleFor(2900);
        assertNull(dialog());
        idleFor(100);
        AlertDialog shown = dialog();
        assertTrue(shown.isShowing());
        press(BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + DETAILS, store.getAction() + " " + store.getDataString());

        Robolectric.setupActivity(SplashActivity.class);
        idleFor(3000);
        // The count is -1 after Rate is pressed.
        assertEquals(-1, prefs.getInt("rateus_count", 0));
        // The latest dialog is still the earlier one, so the launch after Rate showed no new
        // prompt.
        assertSame(shown, dialog());
    }

    // Later or dismiss resets the count (also one counted while the dialog is open); offline, or left within 3 s, the 5th launch does not prompt.
    @Test
    public void rateUsLaterDismissAndOffline() {
        // A value of 0 stands for dismissing with cancel instead of pressing a button.
        for (int button : new int[]{BUTTON_NEGATIVE, 0}) {
            prefs.edit().putInt("rateus_count", 4).commit();
            Robolectric.setupActivity(SplashActivity.class);
            idleFor(3000);
            Robolectric.setupActivity(SplashActivity.class);
            // The second launch counts while the first prompt is still open and leaves the count
            // at 1.
            assertEquals(1, prefs.getInt("rateus_count", 0));
            if (button == 0) {
                dialog().cancel();
                idle();
            } else {
                press(button);
            }
            assertFalse(dialog().isShowing());
            // Later or cancel drops the count to 0, wiping the launch counted meanwhile as well.
            assertEquals(0, prefs.getInt("rateus_count", -1));
        }
        // Clears the earlier dialogs, so the null checks below see only what this part of the test
        // shows.
        ShadowAlertDialog.reset();
        setOnline(false);
        prefs.edit().putInt("rateus_count", 4).commit();
        Robolectric.setupActivity(SplashActivity.class);
        idleFor(3000);
        assertNull(dialog());
        // Offline, the 5th launch is counted but no prompt appears and the count is not reset.
        assertEquals(5, prefs.getInt("rateus_count", 0));
        setOnline(true);
        prefs.edit().putInt("rateus_count", 4).commit();
        // The activity is destroyed before its 3 s delay ends, so the pending prompt must never
        // show.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        idleFor(3000);
        assertNull(dialog());
        assertEquals(5, prefs.getInt("rateus_count", 0));
    }

    // The splash buttons start their store, share and email intents online; offline they say "no connection".
    @Test
    public void splashButtonsOnlineAndOffline() {
        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity shadow = shadowOf(a);
        tap(a, R.id.btn_more_apps);
        // More Apps opens the developer's store page.
        assertEquals(STORE + "developer?id=YOUR_PUBLISHER_ID", shadow.getNextStartedActivity().getDataString());
        tap(a, R.id.btn_rate_us_splash);
        assertEquals(DETAILS, shadow.getNextStartedActivity().getDataString());
        // The Rate Us button also sets the count to -1, which stops the launch prompt.
        assertEquals(-1, prefs.getInt("rateus_count", 0));
        tap(a, R.id.btn_share_app);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the store details link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(DETAILS));
        tap(a, R.id.btn_feedback);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Feedback sends to exactly one recipient address.
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        setOnline(false);
        for (int id : new int[]{R.id.btn_rate_us_splash, R.id.btn_share_app, R.id.btn_feedback}) {
            // Resetting before each tap makes the latest toast belong to this tap.
            ShadowToast.reset();
            tap(a, id);
            assertEquals(a.getString(R.string.connection_not_available), ShadowToast.getTextOfLatestToast());
            // No intent is started while offline.
            assertNull(shadow.getNextStartedActivity());
        }
    }
}
