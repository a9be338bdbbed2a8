/*
 * These tests cover DashboardActivity's ImageDetailsFragmant, opened from a grid thumbnail:
 * loading the full image, stepping with next and previous, the download and delete toggle, the
 * set-as-wallpaper and share choosers, and the permission gate. The image on screen is identified
 * through the search button. Tapping it starts an ACTION_VIEW intent whose image_url parameter
 * carries the served image URL, and current compares that against imageUrl. Clicks are made
 * directly and results are polled with waitFor.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.hd.free.nature.wallpaper.backgrounds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailsTest extends AppTestBase {

    /**
     * activity and details are set by open and used by every helper.
     */
    private DashboardActivity activity;
    private View details;

    /** Opens the grid over count served images and taps the given thumbnail. */
    private void open(int count, int thumbnail) throws Exception {
        makeImages(count);
        setOnline(true);
        activity = Robolectric.setupActivity(DashboardActivity.class);
        View thumb = activity.findViewById(thumbnail);
        // The thumbnail is tapped only once its ImageData tag is set.
        assertTrue(waitFor(() -> thumb.getTag() != null));
        thumb.performClick();
        idle();
        details = activity.getFragmentManager().findFragmentByTag("ImageDetailsFragmant").getView();
        // imageShown is true once imgFullPhoto holds a BitmapDrawable with a bitmap.
        assertTrue(waitFor(this::imageShown));
    }

    private boolean imageShown() {
        Drawable d = ((ImageView) details.findViewById(R.id.imgFullPhoto)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }

    private void tap(int id) {
        details.findViewById(id).performClick();
    }

    private String imageUrl(int id) {
        // The expected URL carries the image id and a size equal to the display's height in
        // pixels.
        return "http://localhost:8089/image?id=" + id + "&size=" + activity.getResources().getDisplayMetrics().heightPixels;
    }

    /** The image the screen is on, as its search button hands it to the image search. */
    private String current() {
        assertEquals(View.VISIBLE, details.findViewById(R.id.frmSearch).getVisibility());
        // Every call taps search and consumes one started activity, so polling current repeats the
        // tap.
        tap(R.id.frmSearch);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String uri = intent.getDataString();
        assertTrue(uri.startsWith("https://www.google.com/searchbyimage?"));
        // Returns everything after "image_url=" (10 characters long), so the URL must be the last
        // parameter.
        return uri.substring(uri.indexOf("image_url=") + 10);
    }

    private void step(int arrow, int expected) throws Exception {
        tap(arrow);
        // After the arrow tap, waits until the search intent names the expected image, then until
        // its bitmap is shown.
        assertTrue(waitFor(() -> current().equals(imageUrl(expected))));
        assertTrue(waitFor(this::imageShown));
    }

    private int icon() {
        // Resource id the download button's icon was made from: ic_down_white when not saved,
        // ic_delete when saved.
        return shadowOf(((ImageView) details.findViewById(R.id.imgDownload)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the system chooser and returns the intent it offers, checking its action. */
    private Intent chooser(String action) throws Exception {
        // One-element array so the lambda can keep the intent it polled.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent offered = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, offered.getAction());
        return started[0];
    }

    // Full image at screen height, next/previous through the whole list, fetching pages; the last image shows.
    @Test
    public void stepsThroughWholeListFetchingFurtherPages() throws Exception {
        // Opening the ninth of twelve leaves nine images in the application list. Stepping to 10
        // fetches the rest (12), next at the end stays on 12, and previous returns to 11.
        open(12, R.id.image09);
        assertEquals(imageUrl(9), current());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertEquals(9, app.getImageList().size());
        step(R.id.frm_next, 10);
        assertEquals(12, app.getImageList().size());
        step(R.id.frm_next, 11);
        step(R.id.frm_next, 12);
        step(R.id.frm_next, 12);
        step(R.id.frm_previous, 11);
    }

    // Download saves Nature_<id>_<name>.jpg and turns the icon to delete; a second tap deletes it.
    @Test
    public void downloadTogglesWithDelete() throws Exception {
        open(3, R.id.image03);
        File saved = new File(downloads(), "Nature_3_wall03.jpg");
        assertEquals(R.drawable.ic_down_white, icon());
        tap(R.id.frmDownload);
        // Waits for both the saved file and the Downloaded_successfully toast.
        assertTrue(waitFor(() -> saved.isFile()
                && activity.getString(R.string.Downloaded_successfully).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(R.drawable.ic_delete, icon());
        // A second tap deletes the file and turns the icon back to download.
        tap(R.id.frmDownload);
        idle();
        assertFalse(saved.exists());
        assertEquals(R.drawable.ic_down_white, icon());
    }

    // Set as wallpaper and share download first when needed, then open the system choosers.
    @Test
    public void setAsWallpaperAndShareDownloadFirst() throws Exception {
        open(2, R.id.image01);
        tap(R.id.frmSetAsWallpaper);
        // Set as wallpaper first saves image 1, then offers an ACTION_ATTACH_DATA intent with a
        // content URI under the title "Set as:".
        Intent setAs = chooser(Intent.ACTION_ATTACH_DATA);
        assertEquals("Set as:", String.valueOf(setAs.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent attach = setAs.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", attach.getData().getScheme());
        assertTrue(new File(downloads(), "Nature_1_wall01.jpg").isFile());
        tap(R.id.frmShare);
        chooser(Intent.ACTION_SEND);
        // On image 2, which is not yet saved, share saves it and sends a content URI in
        // EXTRA_STREAM.
        step(R.id.frm_next, 2);
        tap(R.id.frmShare);
        Intent send = chooser(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
        assertTrue(new File(downloads(), "Nature_2_wall02.jpg").isFile());
    }

    // Without storage permission an action tap only requests it.
    @Test
    public void actionWithoutPermissionOnlyRequestsIt() throws Exception {
        open(1, R.id.image01);
        // Denied after the image has loaded; neither the download tap nor the search tap may act.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(R.id.frmDownload);
        tap(R.id.frmSearch);
        idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The permission request is the only started activity; no search intent follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
