/*
 * These Robolectric tests drive DashboardActivity over the images set up by the shared test base.
 * They check the nine-slot thumbnail grid, paging with both arrows, the empty, no-service and
 * offline states, the options menu, the notification alarm, the details back stack and the
 * double-back exit. Most tests begin with start, which asserts page 1 before returning, then act
 * through clicks or menu selections and poll the grid through assertPage and shows. A slot passes
 * only when both its ImageData tag and the red channel of its picture match the expected id.
 * Shared state is read back from Robolectric shadows: the latest toast and dialog, started
 * intents, scheduled alarms and default shared preferences.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.alarmservice.AlarmReceiver;
import com.android.objects.ImageData;
import com.google.gson.Gson;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {

    /**
     * The nine thumbnail views in grid order; slot k holds the k-th image of the current page, so
     * pages are nine ids wide.
     */
    private static final int[] SLOTS = {R.id.image01, R.id.image02, R.id.image03, R.id.image04,
            R.id.image05, R.id.image06, R.id.image07, R.id.image08, R.id.image09};
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Creates count images, sets up the activity and waits for page "1" to show ids 1 to
     * min(count, 9). For example, start(20) expects 1..9 and start(3) expects 1..3 with six
     * untagged slots.
     */
    private DashboardActivity start(int count) throws Exception {
        makeImages(count);
        DashboardActivity a = Robolectric.setupActivity(DashboardActivity.class);
        assertPage(a, "1", 1, Math.min(count, 9));
        return a;
    }

    /** Page label shown, slot k holding image first+k (tag and picture), later slots untagged. */
    private static boolean shows(DashboardActivity a, String page, int first, int last) {
        // Each mismatch returns false instead of failing, so that waitFor can keep polling until
        // the grid has caught up.
        if (!page.equals(((TextView) a.findViewById(R.id.txt_page)).getText().toString())) return false;
        for (int k = 0; k < SLOTS.length; k++) {
            ImageView slot = a.findViewById(SLOTS[k]);
            ImageData tag = (ImageData) slot.getTag();
            // Slot k is expected to hold id first + k. On page 3 of 20 (first 19, last 20), slots
            // 0 and 1 must hold 19 and 20, and slots 2 to 8 must carry no tag.
            int id = first + k;
            if (id > last) {
                if (tag != null) return false;
            } else {
                Drawable d = slot.getDrawable();
                // The tag id is compared as text, and the slot must already show a BitmapDrawable,
                // not a placeholder.
                if (tag == null || !tag.id.equals("" + id) || !(d instanceof BitmapDrawable)) return false;
                // The picture's red must lie within 4 of id * 10; image 12 must read between 116
                // and 124.
                if (Math.abs(red(((BitmapDrawable) d).getBitmap()) - id * 10) > 4) return false;
            }
        }
        return true;
    }

    /** Red of the decoded picture (Robolectric's scaled copies keep no pixels, only their source). */
    private static int red(Bitmap bitmap) {
        while (shadowOf(bitmap).getCreatedFromBitmap() != null) bitmap = shadowOf(bitmap).getCreatedFromBitmap();
        // The loop above follows getCreatedFromBitmap back to the bitmap that has no source.
        // Shifting the ARGB pixel at (1, 1) right by 16 and masking with 0xff keeps only its red
        // byte.
        return (bitmap.getPixel(1, 1) >> 16) & 0xff;
    }

    private static void assertPage(DashboardActivity a, String page, int first, int last) throws Exception {
        // Polls shows until it holds; the assertion message names the expected page label.
        assertTrue("page " + page, waitFor(() -> shows(a, page, first, last)));
    }

    private static void click(DashboardActivity a, int id) {
        a.findViewById(id).performClick();
        // idle runs the work posted by the click before the caller asserts.
        idle();
    }

    private String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static String pref(String key) {
        // String.valueOf turns a missing key into "null" and a boolean into "true" or "false".
        // Later tests rely on this to assert that no ad counter was written.
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().get(key));
    }

    /**
     * Counts only scheduled alarms whose saved intent names AlarmReceiver explicitly. Intents
     * without a component, and alarms for other classes, are skipped.
     */
    private int receiverAlarms() {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AlarmReceiver.class.getName())) n++;
        }
        return n;
    }

    /**
     * Builds a fresh RoboMenu, fills it through the activity's own onCreateOptionsMenu, and
     * asserts that onOptionsItemSelected reports the item as handled.
     */
    private static void select(DashboardActivity a, int item) {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findItem(item)));
        idle();
    }

    // Pages of nine with both arrows, and both ends hold.
    @Test
    public void browsesPagesOfNineThumbnails() throws Exception {
        // Twenty images make pages of 1-9, 10-18 and 19-20. Pressing previous on page 1 and next
        // on page 3 must leave the page as it was.
        DashboardActivity a = start(20);
        click(a, R.id.frm_previous);
        assertPage(a, "1", 1, 9);
        click(a, R.id.frm_next);
        assertPage(a, "2", 10, 18);
        click(a, R.id.frm_next);
        assertPage(a, "3", 19, 20);
        click(a, R.id.frm_next);
        assertPage(a, "3", 19, 20);
        click(a, R.id.frm_previous);
        assertPage(a, "2", 10, 18);
        click(a, R.id.frm_previous);
        assertPage(a, "1", 1, 9);
    }

    // A full last page is the end, and an offline arrow only shows the dialog.
    @Test
    public void lastFullPageAndOfflineArrowKeepThePage() throws Exception {
        // Eighteen images fill exactly two pages, so next on page 2 must not open an empty page 3.
        DashboardActivity a = start(18);
        click(a, R.id.frm_next);
        assertPage(a, "2", 10, 18);
        click(a, R.id.frm_next);
        // Checked once rather than polled, because the page must not change at all.
        assertTrue(shows(a, "2", 10, 18));
        // Once offline, an arrow press brings up the connection dialog and the grid keeps page 2.
        setOnline(false);
        click(a, R.id.frm_previous);
        assertEquals(a.getString(R.string.connection_title), latestDialogTitle());
        assertTrue(shows(a, "2", 10, 18));
    }

    // After a failed page request the page stays where it was, so the next press asks for it again.
    @Test
    public void failedPageRequestLeavesThePage() throws Exception {
        DashboardActivity a = start(20);
        // Counts child views removed from the content root. The test waits for at least one
        // removal as its sign that the failed request was answered.
        int[] answered = {0};
        ((ViewGroup) a.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { }
            @Override public void onChildViewRemoved(View parent, View child) { answered[0]++; }
        });
        // The test server answers /list with status 500 and no body (length -1).
        server.createContext("/list", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
        click(a, R.id.frm_next);
        assertTrue(waitFor(() -> answered[0] > 0));
        // With the failing handler removed, a single further next press must reach page 2, so the
        // failed press did not advance the page.
        server.removeContext("/list");
        click(a, R.id.frm_next);
        assertPage(a, "2", 10, 18);
    }

    // Grid states: no images, unreadable server folder, offline start.
    @Test
    public void emptyNoServiceAndOfflineStates() throws Exception {
        // No images were made here, so the grid must report No_images_found in a toast.
        Robolectric.setupActivity(DashboardActivity.class);
        assertTrue(waitFor(() -> app.getString(R.string.No_images_found).equals(ShadowToast.getTextOfLatestToast())));
        // With images deleted, the imgNoMedia text becomes visible and reads no_service_available.
        assertTrue(images.delete());
        DashboardActivity down = Robolectric.setupActivity(DashboardActivity.class);
        TextView noMedia = down.findViewById(R.id.imgNoMedia);
        assertTrue(waitFor(() -> noMedia.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.no_service_available), noMedia.getText().toString());
        // Starting offline shows the connection dialog straight away.
        setOnline(false);
        Robolectric.setupActivity(DashboardActivity.class);
        assertEquals(app.getString(R.string.connection_title), latestDialogTitle());
    }

    // Clear cache, rate us, more apps, tell a friend.
    @Test
    public void menuItemsDoTheirActions() throws Exception {
        DashboardActivity a = start(3);
        // Loading the three thumbnails filled ImageLoader's memory cache, so clearing it is
        // observable.
        assertFalse(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        select(a, R.id.tvClearCache);
        assertEquals(a.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        // Clearing the cache also stores today's date as dd-MM-yyyy in the default locale under
        // last_user_update.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()), pref("last_user_update"));
        select(a, R.id.tvSettingRateus);
        // After rate us, rateus_count reads back as -1 and an ACTION_VIEW intent names this
        // package in its details?id= data.
        assertEquals("-1", pref("rateus_count"));
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("details?id=" + a.getPackageName()));
        select(a, R.id.more_from_us);
        Intent more = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().contains("developer?id="));
        // Tell a friend starts a chooser; the inner ACTION_SEND intent carried in EXTRA_INTENT
        // holds the details?id= link in its text.
        select(a, R.id.tell_a_friend_btn);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + a.getPackageName()));
    }

    // The notification switch stops and reschedules the alarm.
    @Test
    public void notificationChoiceStopsAndSchedulesAlarm() throws Exception {
        DashboardActivity a = start(1);
        // Starting the activity has already scheduled exactly one AlarmReceiver alarm.
        assertEquals(1, receiverAlarms());
        select(a, R.id.tvSettingNotification);
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        // With push on, the dialog preselects item 1. Choosing item 0 stores send_push false and
        // removes the alarm.
        assertEquals(1, off.getListView().getCheckedItemPosition());
        shadowOf(off).clickOnItem(0);
        idle();
        assertEquals("false", pref("send_push"));
        assertEquals(0, receiverAlarms());
        select(a, R.id.tvSettingNotification);
        AlertDialog on = ShadowAlertDialog.getLatestAlertDialog();
        // After switching off, the dialog preselects item 0, and choosing item 1 turns push back
        // on and schedules one alarm again.
        assertEquals(0, on.getListView().getCheckedItemPosition());
        shadowOf(on).clickOnItem(1);
        idle();
        assertEquals("true", pref("send_push"));
        assertEquals(1, receiverAlarms());
    }

    // Details back to a grid refreshed from MyApplication, then leave with two presses.
    @Test
    public void backFromDetailsToGridThenExit() throws Exception {
        DashboardActivity a = start(20);
        // Tapping the ninth thumbnail adds one back-stack entry, named ImageDetailsFragmant.
        click(a, R.id.image09);
        FragmentManager fm = a.getFragmentManager();
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals("ImageDetailsFragmant", fm.getBackStackEntryAt(0).getName());
        // Pressing next on the ninth of twenty images in details makes the application's image
        // list grow to all twenty, which the test waits for.
        fm.findFragmentByTag("ImageDetailsFragmant").getView().findViewById(R.id.frm_next).performClick();
        MyApplication application = (MyApplication) a.getApplication();
        assertTrue(waitFor(() -> application.getImageList().size() == 20));
        // Back pops the details, shows DashBoardFragmant again and sets ad_direct_counter to 1.
        a.onBackPressed();
        assertEquals(0, fm.getBackStackEntryCount());
        assertFalse(fm.findFragmentByTag("DashBoardFragmant").isHidden());
        assertEquals("1", pref("ad_direct_counter"));
        // Asserted right after the click with no idle, and the first slot must then hold image 10.
        a.findViewById(R.id.frm_next).performClick();
        assertEquals("10", ((ImageData) ((ImageView) a.findViewById(R.id.image01)).getTag()).id);
        // The first back on the grid only shows exit_msg; a second back finishes the activity.
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // One back-stack entry for details however often it is asked for; offline back counts no ad.
    @Test
    public void detailsAddsOneBackStackEntry() throws Exception {
        DashboardActivity a = start(2);
        // The first slot's tag is serialised with Gson into the JSON string that openImageDetails
        // takes.
        String json = new Gson().toJson(((ImageView) a.findViewById(R.id.image01)).getTag());
        a.openImageDetails("0", "2", json);
        idle();
        // Opening details a second time, at another index, must not add a second back-stack entry.
        a.openImageDetails("1", "2", json);
        idle();
        FragmentManager fm = a.getFragmentManager();
        assertEquals(1, fm.getBackStackEntryCount());
        // Going back while offline pops the details but writes no ad_direct_counter, so pref
        // returns "null".
        setOnline(false);
        a.onBackPressed();
        assertEquals(0, fm.getBackStackEntryCount());
        assertEquals("null", pref("ad_direct_counter"));
        assertFalse(a.isFinishing());
    }

    // The exit window lasts 3 s from the last toast.
    @Test
    public void exitWindowLastsThreeSeconds() throws Exception {
        DashboardActivity a = start(1);
        // Baseline count, so that the two exit toasts below can be counted exactly.
        int toasts = ShadowToast.shownToastCount();
        a.onBackPressed();
        // After 3.1 s the window has closed, so this second back shows the toast again instead of
        // finishing.
        idleFor(3100);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        // 2.9 s after the latest toast is still inside the window, so this back finishes.
        idleFor(2900);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
