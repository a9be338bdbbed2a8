/*
 * Shows one saved wallpaper image full screen with zoom, lets the user step through the saved
 * images, and shares, deletes or sets the current one as wallpaper. The shared state is imageList,
 * currentIndex and totalCount. reloadImages refills the list on the handler, loadCurrentImage
 * picks the entry at currentIndex, and displayImage passes its URL to the ImageLoader, whose
 * listener switches the progress view, action buttons and arrow tints. onCreate reads the
 * arguments: a start index, a count and, optionally, one image as JSON. That image is shown
 * directly; otherwise the list entry at the start index is shown. A delete reloads the list in
 * mode 1, and adjustPosition then picks what to show next.
 */
package com.zalderia.wallpaper.dashboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.objects.ImageData;
import com.android.progressview.CircularProgressView;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.DashboardActivity;
import com.zalderia.wallpaper.MyGallaryActivity;
import com.zalderia.wallpaper.api.ImageUrlBuilder;
import com.zalderia.wallpaper.zoom.ImageZoomHelper;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalderia.wallpaper.crashreport.AdUtils;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.zalderia.wallpaper.permissions.AlertDialogHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Gallery-specific steps (permission checks, refreshInterstitial and restartBannerCycle) run only
 * when the host activity is a MyGallaryActivity; with any other host they are skipped.
 */
public class ImageDetailFragment extends Fragment {

    private String tag = getClass().getSimpleName();
    /**
     * Fetched once in initImageLoader during onCreate, before displayImage can use it.
     */
    ImageLoader imageLoader;
    private FrameLayout nextFrame;
    private ImageView nextIcon;
    private FrameLayout previousFrame;
    private ImageView previousIcon;
    private FrameLayout shareFrame;
    private ImageView shareIcon;
    private FrameLayout deleteFrame;
    private ImageView deleteIcon;
    private FrameLayout setAsWallpaperFrame;
    private ImageView setAsWallpaperIcon;
    private ImageView fullPhoto;
    private ImageZoomHelper photoViewAttacher;
    private AlertDialogHelper alertHelper = new AlertDialogHelper();
    private boolean imageLoaded = false;
    /**
     * Holds the saved images that navigation moves through; reloadImages clears and refills it, so
     * each entry appears once per reload.
     */
    private ArrayList<ImageData> imageList = new ArrayList<>();
    /**
     * Starts from the "start" argument and stays between 0 and totalCount - 1 while navigating;
     * adjustPosition sets it to -1 for a moment, and showNext raises it back to 0.
     */
    private int currentIndex = 0;
    /**
     * Starts from the "total" argument but is overwritten with imageList.size() on every reload.
     */
    private int totalCount = 0;
    /**
     * The image on screen and the target of share, delete and set-as-wallpaper; loadCurrentImage
     * replaces it with the list entry at currentIndex.
     */
    private ImageData imageData;
    /**
     * Created lazily the first time showProgress(true) runs.
     */
    CircularProgressView progressDialog;
    View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks the click as used up by a permission request, so no action runs on the same
            // click.
            boolean clicked = false;

            // Without gallery access the click only requests it
            if (getActivity() instanceof MyGallaryActivity) {
                MyGallaryActivity myGallaryActivity = (MyGallaryActivity) getActivity();
                if(myGallaryActivity != null && !myGallaryActivity.hasStoragePermissions()) {
                    clicked = true;
                    myGallaryActivity.requestStoragePermissions();
                }
            }

            // Actions are ignored until some image has been chosen for display.
            if(!clicked && imageData != null) {
                if (v == deleteFrame) {
                    // Delete does something only when the file exists on disk; otherwise the click
                    // does nothing.
                    if(AppUtils.isImageDownloaded(getActivity(), imageData)) {
                        AnalyticsUtils.trackEvent(getActivity(), "Google Play Store","Image Views", "Delete");
                        File file = new File(imageData.sdcardPath);
                        AppUtils.removeDownloadedFile(getActivity(), file);

                        // Mode 1 makes adjustPosition run once the list has been refilled, so
                        // totalCount already reflects the deletion.
                        reloadImages(1);

                    }
                } else if (v == setAsWallpaperFrame) {
                    AnalyticsUtils.trackEvent(getActivity(), "Google Play Store","Image Views", "Set As Wallpaper");
                    setAsWallpaper();
                } else if (v == shareFrame) {
                    AnalyticsUtils.trackEvent(getActivity(), "Google Play Store","Image Views", "Share");
                    shareImage();
                }
            }
        }
    };

    View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Arrows are blocked offline because loadCurrentImage would show the same alert
            // anyway.
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                alertHelper.showAlert(getActivity(), getString(R.string.connection_title),
                        getString(R.string.connection_not_available));

            } else if(v == nextFrame) {
                showNext();
            } else if(v == previousFrame) {
                showPrevious();
            }
        }
    };

    /**
     * Created with the Looper of the thread that constructs the fragment; reloadImages posts its
     * refresh task here.
     */
    Handler handler = new Handler();

    /**
     * The 720 default applies only until onCreate replaces it with the screen height;
     * ImageUrlBuilder uses it to size the requested image.
     */
    private int requiredHeight = 720;
    /**
     * "start" and "total" arrive as strings and are parsed with Integer.parseInt, so a non-numeric
     * value throws NumberFormatException. For example, "start" = "3" opens at index 3.
     */
    private void readArguments(){
        Bundle bundle = getArguments();
        if(bundle != null){
            if(bundle.containsKey("start")) {
                currentIndex = Integer.parseInt(bundle.getString("start"));
            }

            if(bundle.containsKey("total")) {
                totalCount = Integer.parseInt(bundle.getString("total"));
            }

            if(bundle.containsKey("Category")) {
                String userJsonData = bundle.getString("Category");
                ErrorLogger.logDebug(tag, "Category Image Deatails::" + userJsonData);

                imageData = new ImageData();
                Gson parser = new Gson();
                // Replaces the empty ImageData created just above with the parsed one, so a given
                // image is shown without waiting for the list.
                imageData = parser.fromJson(userJsonData,ImageData.class);
            }
        }
    }

    /**
     * Failures are reported to ErrorLogger and not rethrown, so onCreate carries on.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: reloadImages(0) checks imageData to decide whether to load the list
        // entry at the start index.
        readArguments();
        AnalyticsUtils.trackScreen(getActivity(), "Image Views");

        initImageLoader();
        reloadImages(0);
        // Set in onCreate, so it is in place before onCreateView's displayImage builds the URL.
        requiredHeight = AdUtils.getScreenHeight(getActivity());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_details, container, false);
        // A failure while wiring views is reported, and the inflated view is still returned.
        try {
            initViews(view);
        }catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
        return view;
    }

    private void initViews(View view) {
        nextIcon = view.findViewById(R.id.img_next);
        nextFrame = view.findViewById(R.id.frm_next);
        nextFrame.setOnClickListener(navigationListener);

        previousIcon = view.findViewById(R.id.img_previous);
        previousFrame = view.findViewById(R.id.frm_previous);
        previousFrame.setOnClickListener(navigationListener);

        shareIcon = view.findViewById(R.id.imgShare);
        shareFrame = view.findViewById(R.id.frmShare);
        shareFrame.setOnClickListener(actionListener);

        deleteIcon = view.findViewById(R.id.imgDownload);
        // The download slot of the layout is reused as the delete button, so it gets the delete
        // icon.
        deleteIcon.setImageResource(R.drawable.ic_delete);
        deleteFrame = view.findViewById(R.id.frmDownload);
        deleteFrame.setOnClickListener(actionListener);

        setAsWallpaperIcon = view.findViewById(R.id.imgSetAsWallpaper);
        setAsWallpaperFrame = view.findViewById(R.id.frmSetAsWallpaper);
        setAsWallpaperFrame.setOnClickListener(actionListener);

        fullPhoto = view.findViewById(R.id.imgFullPhoto);
        // Wraps the full-size ImageView for zooming; displayImage calls update and resetZoom after
        // each successful load.
        photoViewAttacher = new ImageZoomHelper(fullPhoto);
        photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // All icons start with the active tint; updateArrowTint dims the end arrows after the
        // first load.
        tintControls();
        // A given image shows at once. Otherwise the list may still be empty until the posted
        // reload runs; loadCurrentImage then shows nothing, and the reload's mode 0 path loads the
        // entry later.
        if(imageData != null){
            displayImage();
        }else if (AppUtils.isNetworkAvailable(getActivity())) {
            loadCurrentImage();

        } else {
            alertHelper.showAlert(getActivity(), getString(R.string.connection_title),
                    getString(R.string.connection_not_available));
        }
    }

    /**
     * MULTIPLY tints each icon with the same colour that enableNextArrow and enablePreviousArrow
     * restore.
     */
    public void tintControls(){
        int tintColor = Color.parseColor("#D32F2F");
        nextIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        previousIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        shareIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        deleteIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        setAsWallpaperIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    // Chooses which image to show after the current one was deleted
    private void adjustPosition(){
        // totalCount here is the count after the deletion. If currentIndex equals it, the deleted
        // image was the last one. For example, 3 images with index 2 deleted gives totalCount 2,
        // so the view steps back to index 1. If nothing is left, onBackPressed is called on getActivity().
        if(currentIndex == totalCount) {
            if(totalCount == 0) {
                getActivity().onBackPressed();
            } else {
                showPrevious();
            }
        } else if(totalCount == 1 && currentIndex == 0) {
            // Two images with the first deleted: the remaining one has moved to index 0, so the
            // same index is reloaded. The activity refresh is repeated here because showNext and
            // showPrevious, which normally do it, are not called.
            loadCurrentImage();


            // The activity is notified only when getActivity() is a MyGallaryActivity.
            if(getActivity() instanceof MyGallaryActivity) {
                MyGallaryActivity myGallaryActivity = (MyGallaryActivity) getActivity();
                if (myGallaryActivity != null) {
                    myGallaryActivity.refreshInterstitial();
                    myGallaryActivity.restartBannerCycle();
                }
            }
        } else if(totalCount > 1 && currentIndex == 0) {
            // The next image has moved up to index 0, so showNext steps from just before it.
            currentIndex--;
            showNext();
        } else {
            // Deleted from the middle, so the view steps back one. For example, 4 images with
            // index 2 deleted gives totalCount 3, and index 1 is shown.
            showPrevious();
        }
    }

    // Greys out the arrows at either end of the list
    private void updateArrowTint(){
        // Only dims; re-enabling happens in showNext and showPrevious. With a single image both
        // arrows end up dimmed.
        if(currentIndex == totalCount - 1) {
            disableNextArrow();
        }
        if(currentIndex == 0) {
            disablePreviousArrow();
        }
    }

    private void disableNextArrow() {
        // The same dim tint is used for both arrows; the enable methods put back the active tint.
        int tintColor = Color.parseColor("#77777777");
        nextIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    private void enableNextArrow() {
        int tintColor = Color.parseColor("#D32F2F");
        nextIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    private void disablePreviousArrow() {
        int tintColor = Color.parseColor("#77777777");
        previousIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    private void enablePreviousArrow() {
        int tintColor = Color.parseColor("#D32F2F");
        previousIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Moves forward only when another entry exists. For example, with totalCount 5, index 3
     * becomes 4; at index 4 the arrow is dimmed and nothing loads. Both arrows are reset to active
     * before loading, and updateArrowTint dims the ends once the load completes.
     */
    private void showNext() {
        if(currentIndex < totalCount - 1) {
            currentIndex++;
            enableNextArrow();
            enablePreviousArrow();
            loadCurrentImage();

            if(getActivity() instanceof MyGallaryActivity) {
                MyGallaryActivity myGallaryActivity = (MyGallaryActivity) getActivity();
                if (myGallaryActivity != null) {
                    myGallaryActivity.refreshInterstitial();
                    myGallaryActivity.restartBannerCycle();
                }
            }
        } else {
            disableNextArrow();
        }
    }

    /**
     * Mirror of showNext: index 0 only dims the previous arrow, and any other index steps back by
     * one and loads.
     */
    private void showPrevious() {
        if(currentIndex > 0) {
            currentIndex--;
            enableNextArrow();
            enablePreviousArrow();
            loadCurrentImage();

            if(getActivity() instanceof MyGallaryActivity) {
                MyGallaryActivity myGallaryActivity = (MyGallaryActivity) getActivity();
                if (myGallaryActivity != null) {
                    myGallaryActivity.refreshInterstitial();
                    myGallaryActivity.restartBannerCycle();
                }
            }
        } else {
            disablePreviousArrow();
        }
    }

    // mode 1 re-positions the view after the current image was removed
    public void reloadImages(final int mode) {
        // Posted to the handler, so the list is refilled after the current event finishes, not
        // during it. Without gallery access the list stays empty and totalCount becomes 0. Mode 1
        // then repositions; mode 0 refreshes the list and count, and shows the entry at the start
        // index when no single image was given.
        handler.post( new Runnable() {
            public void run() {
                // Cleared first so a refill never doubles the entries.
                imageList.clear();
                if(getActivity() instanceof MyGallaryActivity) {
                    MyGallaryActivity myGallaryActivity = (MyGallaryActivity) getActivity();
                    if (myGallaryActivity != null && myGallaryActivity.hasStoragePermissions()) {
                        imageList.addAll(AppUtils.loadSavedImages());
                    }
                }
                // Replaces the "total" argument with the real list size, and 0 when storage access
                // is missing or the host is not a gallery activity.
                totalCount = imageList.size();

                if(mode == 1){
                    adjustPosition();
                } else if(imageData == null) {
                    // Opened with a start index only: the list is here now, so show that entry.
                    loadCurrentImage();
                }
            }
        });
    }

    /**
     * An index at or past the end of the list silently does nothing; exceptions from the list or
     * the display are reported, not thrown.
     */
    private void loadCurrentImage() {
        if(AppUtils.isNetworkAvailable(getActivity())) {
            try{
                if(imageList.size() > currentIndex) {
                    imageData = imageList.get(currentIndex);
                    displayImage();
                }

            } catch (Exception e) {
                ErrorLogger.reportError(getActivity(), tag, e);
            }
        } else {
            alertHelper.showAlert(getActivity(), getString(R.string.connection_title),
                    getString(R.string.connection_not_available));
        }
    }

    private void displayImage() {
        // Clears the old picture so it is not left on screen while the next one downloads.
        fullPhoto.setImageResource(android.R.color.transparent);
        fullPhoto.setImageBitmap(null);

        ErrorLogger.logDebug(tag, "required_height:" + requiredHeight);
        // The URL comes from the current imageData and requiredHeight; the listener below drives
        // the progress view, the buttons and the arrows.
        imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageData, requiredHeight), fullPhoto, new ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                try{
                    showProgress(false);
                }catch (Exception e) {
                    ErrorLogger.reportError(getActivity(), tag, e);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try{
                    showProgress(false);
                    // update makes the zoom helper measure the new bitmap, and resetZoom starts it
                    // unzoomed.
                    photoViewAttacher.update();
                    photoViewAttacher.resetZoom();

                    imageLoaded = true;
                    // The buttons, disabled in onLoadingStarted, are enabled again only here;
                    // after a failed or cancelled load they stay disabled until a later load
                    // completes.
                    enableButtons();

                    updateArrowTint();
                }catch (Exception e) {
                    ErrorLogger.reportError(getActivity(), tag, e);
                }


            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                try{
                    showProgress(false);
                    alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
                }catch (Exception e) {
                    ErrorLogger.reportError(getActivity(), tag, e);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Unlike the other callbacks, this one has no try/catch around its work.
                showProgress(true);
                disableButtons();
            }
        });
    }

    private void enableButtons() {
        deleteFrame.setEnabled(true);
        setAsWallpaperFrame.setEnabled(true);
        shareFrame.setEnabled(true);
    }

    private void disableButtons() {
        deleteFrame.setEnabled(false);
        setAsWallpaperFrame.setEnabled(false);
        shareFrame.setEnabled(false);
    }

    /**
     * Showing creates the view on first use and applies the tint each time; hiding only stops a
     * view that already exists.
     */
    private void showProgress(boolean bShow) {

        try{

            if(bShow) {
                if(progressDialog == null) {
                    progressDialog = new CircularProgressView(getActivity());
                }
                if(progressDialog != null) {
                    int tintColor = Color.parseColor("#D32F2F");
                    progressDialog.setColor(tintColor);
                    progressDialog.run();
                }
            } else {
                if(progressDialog != null) {
                    progressDialog.stop();
                }
            }

        } catch (Exception e){
            ErrorLogger.reportError(getActivity(), tag, e);
        }
    }

    /**
     * Sharing needs the image on disk; if it is not there, the load-failure message is shown. A
     * null or empty path found for a downloaded image is silently ignored.
     */
    public void shareImage(){
        if(!AppUtils.isImageDownloaded(getActivity(), imageData)) {
            alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
        } else {
            String path = AppUtils.findImagePath(getActivity(), imageData);
            if(path != null && path.length() > 0) {
                AdUtils.shareImage(getActivity(), path,  getString(R.string.share_txt));
            }
        }
    }

    /**
     * Same disk gate as shareImage, then the found path goes to setWallpaperFromFile.
     */
    private void setAsWallpaper(){
        if(!AppUtils.isImageDownloaded(getActivity(), imageData)) {
            alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
        } else {
            String path = AppUtils.findImagePath(getActivity(), imageData);
            if(path != null && path.length() > 0) {
                setWallpaperFromFile(path);
            }
        }
    }

    // Scans the file to get its URI, then offers the apps that can use it via ATTACH_DATA
    public void setWallpaperFromFile(String path){
        try {
            final File file = new File(path);
            // A path that is not a regular file, such as a directory or a missing file, does
            // nothing.
            if(file.isFile()) {
                // The scan yields the content Uri needed for the intent; the callback moves to the
                // UI thread through runOnUiThread before starting any activity.
                MediaScannerConnection.scanFile(getActivity(), new String[] { file.toString() }, null, new MediaScannerConnection.OnScanCompletedListener()
                {
                    public void onScanCompleted(final String path, final Uri uri)
                    {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showProgress(false);

                                    ErrorLogger.logDebug(tag, "picUri : " + String.valueOf(uri));
                                    try{
                                        // The ATTACH_DATA chooser lists the apps that accept the
                                        // image; if launching it throws, a plain ACTION_VIEW on
                                        // the same Uri is tried instead.
                                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setDataAndType(uri, "image/*");
                                        intent.putExtra("mimeType", "image/*");
                                        startActivity(Intent.createChooser(intent, "Set as:"));

                                    }catch (Exception e){
                                        ErrorLogger.reportError(getActivity(), tag, e);

                                        try {
                                            final Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(uri, "image/*");
                                            startActivity(intent);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // Catches failures from the outer block, such as getActivity()
                            // returning null when the scan finishes after the fragment has
                            // detached, and shows the failure message.
                            ErrorLogger.reportError(getActivity(), tag, e);
                            showProgress(false);
                            alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Covers exceptions thrown while checking the file or starting the scan.
            ErrorLogger.reportError(getActivity(), tag, e);
            showProgress(false);
            alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
        }
    }
}
