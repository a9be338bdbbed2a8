/*
 * These tests cover MyGallaryActivity's saved-images view. A grid fragment tagged DownLoadFragmant
 * lists JPEGs from the downloads folder, and a details fragment tagged ImageViewsFragmant steps
 * through them and deletes them. Files are written with ImageIO and given staggered modification
 * times, so the newest-first order is known in advance. start also serves matching images and
 * opens the activity, and waits for the first slot to be tagged when any file exists. The helpers
 * read the grid's tags and page label, and tap waits for the details to finish loading before and
 * after each click.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.hd.free.nature.wallpaper.backgrounds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppTestBase {

    /**
     * The nine grid thumbnail views in display order.
     */
    private static final int[] SLOTS = {R.id.image01, R.id.image02, R.id.image03, R.id.image04,
            R.id.image05, R.id.image06, R.id.image07, R.id.image08, R.id.image09};
    /**
     * Set by start and read by every helper, so start must run first.
     */
    private MyGallaryActivity activity;

    /** Saves a small JPEG in the downloads folder, the higher the age the older. */
    private File save(String name, int age) throws Exception {
        // Writes an 8x8 RGB image as JPEG.
        downloads().mkdirs();
        File file = new File(downloads(), name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The modification time is a fixed base minus age minutes. Age 0 is the newest, age 10 is
        // ten minutes older, and a negative age is newer than age 0.
        assertTrue(file.setLastModified(1_700_000_000_000L - age * 60_000L));
        return file;
    }

    /** Saves images 1..count (count the newest), served by the server too, and opens My Downloads. */
    private void start(int count) throws Exception {
        makeImages(count);
        // Image i gets age count - i, so image count is newest. With start(11), image 11 has age 0
        // and image 1 has age 10.
        for (int i = 1; i <= count; i++) save(String.format("Nature_%d_wall%02d.jpg", i, i), count - i);
        setOnline(true);
        activity = Robolectric.setupActivity(MyGallaryActivity.class);
        // Waits only when there is something to tag; start(0) leaves every slot empty.
        if (count > 0) assertTrue(waitFor(() -> grid(R.id.image01).getTag() != null));
    }

    private View grid(int id) {
        // Looks up the fragment and the view on each call rather than keeping a reference.
        return activity.getFragmentManager().findFragmentByTag("DownLoadFragmant").getView().findViewById(id);
    }

    private View details(int id) {
        return activity.getFragmentManager().findFragmentByTag("ImageViewsFragmant").getView().findViewById(id);
    }

    private List<String> page() {
        List<String> ids = new ArrayList<>();
        for (int slot : SLOTS) {
            ImageData data = (ImageData) grid(slot).getTag();
            // Empty slots are recorded as null, so one list comparison covers both the ids and the
            // blanks.
            ids.add(data == null ? null : data.id);
        }
        return ids;
    }

    private String pageNumber() {
        return ((TextView) grid(R.id.txt_page)).getText().toString();
    }

    /** Taps a details button once the image shown has loaded, and waits for the next one. */
    private void tap(int id) throws Exception {
        // Before the click, the download button must be enabled. Afterwards the test waits for
        // either an empty back stack (details closed) or the button enabled again.
        assertTrue(waitFor(() -> details(R.id.frmDownload).isEnabled()));
        details(id).performClick();
        assertTrue(waitFor(() -> activity.getFragmentManager().getBackStackEntryCount() == 0
                || details(R.id.frmDownload).isEnabled()));
    }

    private File saved(int id) {
        // Same name pattern that start writes, e.g. Nature_1_wall01.jpg for id 1.
        return new File(downloads(), String.format("Nature_%d_wall%02d.jpg", id, id));
    }

    // Saved images newest first, nine a page; badly named files are skipped.
    @Test
    public void gridListsSavedImagesNewestFirstByPages() throws Exception {
        // These two files are newer than any from start, yet page 1 must begin with 11, so names
        // that do not fit the pattern are left out.
        save("Nature_12_my_wall.jpg", -1);
        save("Nature_13.jpg", -2);
        start(11);
        // Eleven images newest first put 11 to 3 on page 1, and 2, 1 and seven blanks on page 2.
        assertEquals(Arrays.asList("11", "10", "9", "8", "7", "6", "5", "4", "3"), page());
        assertEquals("1", pageNumber());
        grid(R.id.frm_next).performClick();
        idle();
        assertEquals(Arrays.asList("2", "1", null, null, null, null, null, null, null), page());
        assertEquals("2", pageNumber());
    }

    // With nothing saved the empty text shows.
    @Test
    public void gridShowsEmptyTextWithoutSavedImages() throws Exception {
        start(0);
        TextView empty = (TextView) grid(R.id.imgNoMedia);
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
        // With nothing saved, imgNoMedia shows no_download and every slot stays untagged.
        assertEquals(activity.getString(R.string.no_download), empty.getText().toString());
        assertEquals(Arrays.asList(null, null, null, null, null, null, null, null, null), page());
    }

    // A tap opens that image; next/previous move; delete shows a neighbour, and the last one goes back.
    @Test
    public void detailsStepAndDeleteUntilNoneLeft() throws Exception {
        start(4);
        // Grid order is 4, 3, 2, 1, so this slot opens image 3, already saved, and its action icon
        // is ic_delete.
        grid(R.id.image02).performClick();
        idle();
        FragmentManager manager = activity.getFragmentManager();
        assertEquals("ImageViewsFragmant", manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
        assertEquals(R.drawable.ic_delete, shadowOf(((ImageView) details(R.id.imgDownload)).getDrawable()).getCreatedFromResId());
        tap(R.id.frm_next);
        tap(R.id.frm_next);
        // Two next presses reached image 1; deleting it leaves 4, 3, 2 and shows 2, so the two
        // previous presses reach 4.
        tap(R.id.frmDownload);
        assertFalse(saved(1).exists());
        tap(R.id.frm_previous);
        tap(R.id.frm_previous);
        tap(R.id.frmDownload);
        assertFalse(saved(4).exists());
        // Each delete then shows a neighbour: 3 after deleting 4, and 2 after deleting 3.
        tap(R.id.frmDownload);
        assertFalse(saved(3).exists());
        assertTrue(saved(2).exists());
        tap(R.id.frmDownload);
        assertFalse(saved(2).exists());
        // Deleting the last saved image closes the details and empties the back stack.
        assertEquals(0, manager.getBackStackEntryCount());
    }

    // Opened with a start index and no single image, the details show the entry at that index.
    @Test
    public void detailsOpenedByIndexShowThatEntry() throws Exception {
        start(2);
        // Index 1 of the newest-first list [2, 1] is image 1, so the delete below removes only
        // saved(1).
        activity.openImageViews("1", "2", null);
        idle();
        tap(R.id.frmDownload);
        assertFalse(saved(1).exists());
        assertTrue(saved(2).exists());
    }

    // Back from details refreshes the grid and steps back a page when the current one emptied.
    @Test
    public void backStepsGridBackWhenPageEmptied() throws Exception {
        // Ten images put image 1 alone on page 2; deleting it from details leaves that page empty.
        start(10);
        grid(R.id.frm_next).performClick();
        idle();
        assertEquals("1", ((ImageData) grid(R.id.image01).getTag()).id);
        grid(R.id.image01).performClick();
        idle();
        tap(R.id.frmDownload);
        assertFalse(saved(1).exists());
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        // After back, the grid is rebuilt from nine files and falls back to page 1, showing 10 to
        // 2.
        assertEquals("1", pageNumber());
        assertEquals(Arrays.asList("10", "9", "8", "7", "6", "5", "4", "3", "2"), page());
    }

    // Without storage permission an action in the details only requests it.
    @Test
    public void detailsActionWithoutPermissionRequestsIt() throws Exception {
        start(1);
        grid(R.id.image01).performClick();
        idle();
        assertTrue(waitFor(() -> details(R.id.frmShare).isEnabled()));
        // Permissions are denied only after the details have loaded.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        details(R.id.frmShare).performClick();
        idle();
        // The share tap must only request storage permission. The permission request is the one
        // started activity, there is no share chooser after it and no toast.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
