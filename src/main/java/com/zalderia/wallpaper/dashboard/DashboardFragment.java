/*
 * Shows a server-held image list as pages of nine thumbnails. Every item fetched so far is kept in
 * one growing list, which the application object also stores so that a later fragment instance can
 * read it back. onCreate restores that list and the total count. bindViews wires the nine slots
 * and the two arrow buttons, then asks loadPage for the current page. loadPage clears the grid,
 * moves pageIndex, and either draws from the list through showImages or sends a list request;
 * ImagesResponseHandler appends the results, stores them and draws them, or reverses the page move
 * when the request fails or reports a false status. pageIndex, pageSize, totalCount and the images
 * list are shared by the click listeners, loadPage, showImages and the response handler.
 */
package com.zalderia.wallpaper.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.progressview.CircularProgressView;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.DashboardActivity;
import com.zalderia.wallpaper.MyApplication;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.zalderia.wallpaper.api.ImageUrlBuilder;
import com.zalderia.wallpaper.crashreport.AdUtils;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalderia.wallpaper.permissions.AlertDialogHelper;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Uses the platform android.app.Fragment, so getActivity() returns the host Activity. Each call
 * into the host is guarded by an instanceof test, which is false for a null activity, so a
 * detached fragment skips those calls.
 */
public class DashboardFragment extends Fragment {

    /**
     * Tag passed to every ErrorLogger call; getSimpleName makes it the bare class name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * The first four of the nine grid slots. thumbnailN shows list item start + N - 1 of the
     * current page, and the click listener relies on the same order.
     */
    private ImageView thumbnail1, thumbnail2, thumbnail3, thumbnail4;
    /**
     * pageText holds the 1-based page number written by showImages. emptyText shows the no-service
     * text and is made visible only when a response carries a false status.
     */
    private TextView pageText, emptyText;
    /**
     * loadingBarN belongs to thumbnailN. It is visible while that slot's image is loading and
     * hidden again on completion, failure, cancel or clearThumbnails.
     */
    private ProgressBar loadingBar1, loadingBar2, loadingBar3, loadingBar4,
            loadingBar5, loadingBar6, loadingBar7, loadingBar8, loadingBar9;
    /**
     * Shows the connection alert and the no-images message.
     */
    private AlertDialogHelper alertHelper = new AlertDialogHelper();
    /**
     * Pixel size passed to ImageUrlBuilder.buildImageUrl. The default of 720 is replaced by the
     * screen width in onCreate before any URL is built.
     */
    private int imageSize = 720;
    /**
     * Every item fetched so far, in the order the server returned them. An item's list index is
     * its global position: item 20 is slot 3 of page 2. The list is filled from the application
     * cache and appended to in onSuccess.
     */
    private ArrayList<ImageData> images = new ArrayList<>();
    /**
     * Slots five to nine, plus the two arrow icons. The icons are only tinted to look enabled or
     * disabled; clicks go to the surrounding FrameLayouts.
     */
    private ImageView thumbnail5, thumbnail6, thumbnail7, thumbnail8,
            thumbnail9, previousIcon, nextIcon;
    /**
     * Taken from ImageLoader.getInstance() in onCreate. It is used to start each slot's display
     * and, in clearThumbnails, to cancel one.
     */
    ImageLoader imageLoader;
    /**
     * Created the first time setLoading(true) runs, then reused for the life of the fragment.
     */
    CircularProgressView progressView;
    /**
     * One listener serves all nine slots. It finds the slot by comparing the clicked view with the
     * thumbnail fields, and finds the item through the view's tag.
     */
    View.OnClickListener onThumbnailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // showImages sets this tag and clearThumbnails resets it to null, so only ImageData or
            // null is ever stored. A null tag means the slot is empty, for example past the end of
            // a short last page.
            ImageData imageData = (ImageData) v.getTag();
            if (imageData != null) {

                // The list index of a slot is pageIndex * pageSize plus the slot's position.
                // Example: page 2, thumbnail3 gives 2 * 9 + 2 = 20. This is the position handed
                // to the detail screen, so it must use the same start as showImages.
                int index = pageIndex * pageSize;
                if (v == thumbnail1)
                    index = index + 0;
                else if (v == thumbnail2)
                    index = index + 1;
                else if (v == thumbnail3)
                    index = index + 2;
                else if (v == thumbnail4)
                    index = index + 3;
                else if (v == thumbnail5)
                    index = index + 4;
                else if (v == thumbnail6)
                    index = index + 5;
                else if (v == thumbnail7)
                    index = index + 6;
                else if (v == thumbnail8)
                    index = index + 7;
                else if (v == thumbnail9)
                    index = index + 8;
                // Hands the item and its global list position to the host's detail screen.
                openImage(imageData, index);
            } else {
                // Tapping an empty slot only logs.
                ErrorLogger.logDebug(logTag, "No photo");
            }
        }

    };
    /**
     * The clickable frames around the arrow icons. The page listener tells next from previous by
     * reference equality with these fields.
     */
    private FrameLayout previousButton, nextButton;
    /**
     * Handles both arrow frames. It refuses to page without a network connection, and it resets to
     * the first page when no total count is known yet.
     */
    View.OnClickListener onPageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns before loadPage, so the grid and pageIndex stay as they were.
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
                return;
            }
            // totalCount stays 0 until a successful response or the application cache sets it. In
            // that case a press reloads page 0 instead of paging.
            if (totalCount != 0) {
                // Logs integer division: totalCount 30 with pageSize 9 logs 3.
                ErrorLogger.logDebug(logTag, "page number:" + (totalCount
                        / pageSize));
                if (v == nextButton) {
                    // The last page index is (totalCount - 1) / pageSize, integer division.
                    // Example: totalCount 30 and pageSize 9 give pages 0 to 3. On that page a
                    // press only greys the arrow.
                    if (pageIndex == (totalCount - 1) / pageSize)
                        disableNextButton();
                    else {
                        // After moving forward there is always a page behind, so both arrows are
                        // tinted as enabled. showImages then calls updateNavigation, which greys
                        // next again if the new page is the last one.
                        enablePreviousButton();
                        enableNextButton();
                        // loadPage increments pageIndex itself, so the listener never changes it
                        // directly.
                        loadPage(1);
                        // Asks a DashboardActivity host to refresh its interstitial and restart
                        // its banner cycle on each real page change, but not when a press at
                        // either end only greys an arrow.
                        if (getActivity() instanceof DashboardActivity) {
                            DashboardActivity parent = (DashboardActivity) getActivity();
                            if (parent != null) {
                                parent.refreshInterstitial();
                                parent.restartBannerCycle();
                            }
                        }
                    }
                } else if (v == previousButton) {
                    // On the first page a press only greys the previous arrow; nothing is loaded.
                    if (pageIndex == 0)
                        disablePreviousButton();
                    else {
                        enableNextButton();
                        enablePreviousButton();
                        // loadPage decrements pageIndex before drawing or requesting; the response
                        // handler adds it back if the request fails.
                        loadPage(-1);
                        if (getActivity() instanceof DashboardActivity) {
                            DashboardActivity parent = (DashboardActivity) getActivity();
                            if (parent != null) {
                                parent.refreshInterstitial();
                                parent.restartBannerCycle();
                            }
                        }
                    }
                }
            } else {
                ErrorLogger.logDebug(logTag, "total page is " + totalCount);
                // Action 0 sets pageIndex to 0, then draws from the list or fetches the first
                // page.
                loadPage(0);
            }
        }
    };
    /**
     * Must equal the nine thumbnail slots. showImages fills indices start to start + 8, the click
     * listener adds 0 to 8, and loadPage sends this value as the page length of each request.
     */
    private int pageSize = 9;
    /**
     * Zero-based page number. loadPage changes it before the response arrives, and the handler
     * reverses that change on failure or a false status.
     */
    private int pageIndex = 0;
    /**
     * Server-reported number of items, from total_count. It decides the last page, (totalCount -
     * 1) / pageSize, and lets a short last page be drawn from the list without a request.
     */
    private int totalCount = 0;
    /**
     * Kept so that the next loadPage can cancel requests still in flight before starting a new
     * one.
     */
    private AsyncHttpClient httpClient;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a screen view under the name Dashboard.
        AnalyticsUtils.trackScreen(getActivity(), "Dashboard");
        // Must run before any URL is built, since showImages passes imageSize to every
        // buildImageUrl call.
        imageSize = AppUtils.getScreenWidth(getActivity());
        initImageLoader();
        // Restores the list and total count stored by an earlier instance, so pages fetched before
        // are drawn without a request.
        loadCachedImages(getActivity());
    }

    /**
     * Any exception from getInstance is reported and leaves imageLoader null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), logTag, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        try {
            // A failure while binding, such as a missing view id, is reported, and the inflated
            // view is still returned.
            bindViews(rootView);
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), logTag, e);
        }
        return rootView;
    }

    private void bindViews(View look) {

        pageText = look.findViewById(R.id.txt_page);
        // Stays invisible here even though showImages writes the page number into it.
        pageText.setVisibility(View.INVISIBLE);
        emptyText = look.findViewById(R.id.imgNoMedia);
        // Starts hidden and shows the no-service text once a response with a false status arrives.
        emptyText.setBackgroundResource(R.drawable.bg_white);
        emptyText.setText(R.string.no_service_available);
        emptyText.setVisibility(View.GONE);
        // next button
        nextIcon = look.findViewById(R.id.img_next);
        nextButton = look.findViewById(R.id.frm_next);
        // The listener goes on the frame, not the icon, so the whole frame area is clickable.
        nextButton.setOnClickListener(onPageButtonClickListener);
        // previous button
        previousIcon = look.findViewById(R.id.img_previous);
        previousButton = look.findViewById(R.id.frm_previous);
        previousButton.setOnClickListener(onPageButtonClickListener);
        // images thumbnails
        {
            thumbnail1 = look.findViewById(R.id.image01);
            // Each slot shares the same listener, which works out the slot by identity.
            thumbnail1.setOnClickListener(onThumbnailClickListener);
            thumbnail2 = look.findViewById(R.id.image02);
            thumbnail2.setOnClickListener(onThumbnailClickListener);
            thumbnail3 = look.findViewById(R.id.image03);
            thumbnail3.setOnClickListener(onThumbnailClickListener);
            thumbnail4 = look.findViewById(R.id.image04);
            thumbnail4.setOnClickListener(onThumbnailClickListener);
            thumbnail5 = look.findViewById(R.id.image05);
            thumbnail5.setOnClickListener(onThumbnailClickListener);
            thumbnail6 = look.findViewById(R.id.image06);
            thumbnail6.setOnClickListener(onThumbnailClickListener);
            thumbnail7 = look.findViewById(R.id.image07);
            thumbnail7.setOnClickListener(onThumbnailClickListener);
            thumbnail8 = look.findViewById(R.id.image08);
            thumbnail8.setOnClickListener(onThumbnailClickListener);
            thumbnail9 = look.findViewById(R.id.image09);
            thumbnail9.setOnClickListener(onThumbnailClickListener);
        }
        // set bar
        {
            loadingBar1 = (ProgressBar) look
                    .findViewById(R.id.progressBar01);
            // Every bar starts hidden; a slot's image load shows its bar.
            loadingBar1.setVisibility(View.GONE);
            loadingBar2 = (ProgressBar) look
                    .findViewById(R.id.progressBar02);
            loadingBar2.setVisibility(View.GONE);
            loadingBar3 = (ProgressBar) look
                    .findViewById(R.id.progressBar03);
            loadingBar3.setVisibility(View.GONE);
            loadingBar4 = (ProgressBar) look
                    .findViewById(R.id.progressBar04);
            loadingBar4.setVisibility(View.GONE);
            loadingBar5 = (ProgressBar) look
                    .findViewById(R.id.progressBar05);
            loadingBar5.setVisibility(View.GONE);
            loadingBar6 = (ProgressBar) look
                    .findViewById(R.id.progressBar06);
            loadingBar6.setVisibility(View.GONE);
            loadingBar7 = (ProgressBar) look
                    .findViewById(R.id.progressBar07);
            loadingBar7.setVisibility(View.GONE);
            loadingBar8 = (ProgressBar) look
                    .findViewById(R.id.progressBar08);
            loadingBar8.setVisibility(View.GONE);
            loadingBar9 = (ProgressBar) look
                    .findViewById(R.id.progressBar09);
            loadingBar9.setVisibility(View.GONE);

        }
        // Both arrows start in the enabled colour. updateNavigation greys them at the ends once a
        // page is drawn.
        tintArrows();

        // Runs only after all views are bound, since loadPage clears and fills them. Action -2
        // matches none of loadPage's branches, so pageIndex keeps its value (0 for a new
        // fragment). The handler likewise undoes nothing for -2 if the request fails.
        if (AppUtils.isNetworkAvailable(getActivity()))
            loadPage(-2);
        else
            alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
    }

    //previous and next colour tinted

    public void tintArrows() {
        // The enabled arrow colour, also used by both enable methods and the progress view.
        // MULTIPLY multiplies each icon pixel by this colour.
        int color = Color.parseColor("#D32F2F");
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Passes the item as JSON, so the detail screen must decode the same ImageData shape. Position
     * and total count are sent as decimal strings, for example "20" and "30".
     */
    private void openImage(ImageData imageData, int position) {
        try {

            Gson gson = new Gson();
            String imageJson = gson.toJson(imageData);
            // Logs the whole serialized item under the label Category.
            ErrorLogger.logDebug(logTag, "Category::" + imageJson);
            // A host that is not a DashboardActivity gets nothing, and the tap has no effect.
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity parent = (DashboardActivity) getActivity();
                if (parent != null) {
                    parent.openImageDetails("" + position, "" + totalCount, imageJson);
                    return;
                }
            }


        } catch (Exception e) {
            // A serialization or host failure is reported, and nothing is opened.
            ErrorLogger.reportError(getActivity(), logTag, e);
        }
    }

    /**
     * Only greys the arrows at the ends; enabling is left to the button listener. Example:
     * totalCount 30 and pageSize 9 make page 3 the last.
     */
    private void updateNavigation() {
        // Integer division truncates toward zero, so totalCount 0 gives (0 - 1) / 9 = 0 and page 0
        // greys the next arrow.
        if (pageIndex == (totalCount - 1) / pageSize)
            disableNextButton();
        if (pageIndex == 0)
            disablePreviousButton();
    }

    /**
     * Only changes the tint. The frame still receives clicks, and the listener decides from
     * pageIndex and totalCount whether paging is possible.
     */
    private void disableNextButton() {
        // next button
        int color = Color.parseColor("#77777777");
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Restores the enabled colour from tintArrows.
     */
    private void enableNextButton() {
        // next button
        int color = Color.parseColor("#D32F2F");
        nextIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Tint only, like disableNextButton; the previous frame still takes clicks.
     */
    private void disablePreviousButton() {
        int color = Color.parseColor("#77777777");
        previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Restores the enabled colour from tintArrows.
     */
    private void enablePreviousButton() {
        int color = Color.parseColor("#D32F2F");
        previousIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * action 1 and -1 move one page, 0 resets to the first page, and any other value, such as the
     * -2 from bindViews, keeps pageIndex. The same action is handed to the response handler so it
     * can undo the move.
     */
    public void loadPage(int action) {
        // Without a network nothing is cleared and pageIndex is not moved.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
            return;
        }

        try {
            // Clears before pageIndex moves, so the old page's images, tags and pending loads are
            // gone while the new page is drawn or the request is in flight.
            clearThumbnails();
            // 1 = next page, -1 = previous page, 0 = first page
            if (action == 1)
                pageIndex++;
            else if (action == -1)
                pageIndex--;
            else if (action == 0)
                pageIndex = 0;
            // cached ?
            int start = pageIndex * pageSize;
            // end is exclusive: page 0 covers list indices 0 to 8.
            int end = start + pageSize;
            // A page is served from memory when all its pageSize slots are already in the list.
            // Example: pageIndex 1 gives start 9 and end 18, so 18 or more stored images skip the
            // network.
            if (images.size() >= end) {
                showImages();
            } else {

                // A short last page is also served from memory once every image the server counted
                // has been fetched. Example: totalCount 15 with 15 stored images on page 1 fills
                // slots from index 9 up to 14.
                if (totalCount != 0 && totalCount == images.size()) {
                    showImages();
                } else {
                    // download images list

                    RequestParams params = ImageUrlBuilder
                            .buildPageParams(getActivity(), "" + start, ""
                                    + pageSize);

                    // Cancels requests tied to this activity context, interrupting running ones,
                    // so that only the newest page request remains outstanding.
                    if (httpClient != null) {
                        httpClient.cancelRequests(getActivity(), true);
                    }

                    // A fresh client is made for each request, with a 60000 ms timeout.
                    httpClient = new AsyncHttpClient();
                    httpClient.setTimeout(60000);
                    // The user agent comes from a stored preference read through
                    // AppUtils.getStringPref.
                    String userAgent = AppUtils.getStringPref(getActivity(), ".hd_wallpaper_backup", "");
                    httpClient.setUserAgent(userAgent);

                    // Asynchronous GET. The handler callbacks later update pageIndex, the list and
                    // the grid.
                    httpClient.get(getActivity(), ImageUrlBuilder.getListUrl(getActivity()), params,
                            new ImagesResponseHandler(action));
                }
            }

        } catch (Exception e) {
            // Errors before the request are reported, but any pageIndex change already made is
            // kept.
            ErrorLogger.reportError(getActivity(), logTag, e);
        }
    }

    /**
     * Stores the list and total count on the application object, which outlives this fragment. A
     * later onCreate then reads them back through loadCachedImages. The count goes through
     * setPosition.
     */
    public void cacheImages(Context context, ArrayList<ImageData> images, int totalCount) {

        try {
            // The application context must be a MyApplication; any other type throws
            // ClassCastException, which is caught and reported.
            MyApplication myApplication = ((MyApplication) context
                    .getApplicationContext());
            myApplication.setImageList(images);
            myApplication.setPosition(totalCount);
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), logTag, e);
        }

    }

    /**
     * Reverse of cacheImages: replaces the fragment's list with the application's list and takes
     * totalCount from getPosition.
     */
    public void loadCachedImages(Context context) {
        try {
            MyApplication myApplication = ((MyApplication) context
                    .getApplicationContext());
            // Clears first so items already in the list are not added twice.
            images.clear();
            images.addAll(myApplication.getImageList());
            totalCount = myApplication.getPosition();
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), logTag, e);
        }
    }

    /**
     * Drives the shared CircularProgressView. The response handler turns it on in onStart and off
     * in onFinish and onFailure.
     */
    private void setLoading(boolean visible) {

        if (visible) {
            try {
                // Created once with the activity context and reused by later calls.
                if (progressView == null) {
                    progressView = new CircularProgressView(getActivity());
                }

                if (progressView != null) {
                    // Same enabled colour as the arrows.
                    int color = Color.parseColor("#D32F2F");
                    progressView.setColor(color);
                    progressView.run();
                }

            } catch (Exception e) {
                ErrorLogger.reportError(getActivity(), logTag, e);

            }
        } else {
            try {
                // Stopping before anything was started is skipped because the view is still null.
                if (progressView != null) {
                    progressView.stop();
                }

            } catch (Exception e) {
                ErrorLogger.reportError(getActivity(), logTag, e);

            }

        }
    }

    /**
     * Draws the page at pageIndex from the in-memory list. Each slot with an item gets its tag and
     * an image load; slots past the end of the list keep the blank state set by clearThumbnails.
     */
    private void showImages() {
        // An empty list shows the no-images message and leaves the grid blank.
        if (images.size() > 0) {
            // Shown 1-based: pageIndex 0 displays "1".
            pageText.setText("" + (pageIndex + 1));
            // final so that the anonymous listeners below can read it.
            final int start = pageIndex * pageSize;
            // update navigation
            updateNavigation();
            // load images 1/9
            if (images.size() > start) {
                // The tag is set before the load starts, so a tap works even while the image is
                // still loading.
                thumbnail1.setTag(images.get(start));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start), imageSize),
                                thumbnail1, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        // Shows slot 1's spinner for the length of this load.
                                        setLoadingBar1Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // On failure the bar is hidden and the same URL is
                                        // requested once more, this time with no listener. A
                                        // second failure therefore shows no bar and does not retry
                                        // again.
                                        setLoadingBar1Visible(false);
                                        imageLoader.displayImage(
                                                ImageUrlBuilder.buildImageUrl(
                                                        getActivity(),
                                                        images.get(start),
                                                        imageSize),
                                                thumbnail1);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        // Hides the bar once the bitmap is in place.
                                        setLoadingBar1Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        // Also hides the bar when the load is cancelled, for
                                        // example by clearThumbnails.
                                        setLoadingBar1Visible(false);
                                    }
                                });
            }
            // load images 2/9
            if (images.size() > (start + 1)) {
                thumbnail2.setTag(images.get(start + 1));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start + 1), imageSize),
                                thumbnail2, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        setLoadingBar2Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // Same single retry without a listener as slot 1.
                                        setLoadingBar2Visible(false);
                                        imageLoader.displayImage(ImageUrlBuilder
                                                .buildImageUrl(getActivity(),
                                                        images.get(start + 1),
                                                        imageSize), thumbnail2);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        setLoadingBar2Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        setLoadingBar2Visible(false);
                                    }
                                });
            }
            // load images 3/9
            if (images.size() > (start + 2)) {
                thumbnail3.setTag(images.get(start + 2));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start + 2), imageSize),
                                thumbnail3, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        setLoadingBar3Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // Hides bar 3 and retries once without a listener.
                                        setLoadingBar3Visible(false);
                                        imageLoader.displayImage(ImageUrlBuilder
                                                .buildImageUrl(getActivity(),
                                                        images.get(start + 2),
                                                        imageSize), thumbnail3);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        setLoadingBar3Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        setLoadingBar3Visible(false);
                                    }
                                });
            }
            // load images 4/9
            if (images.size() > (start + 3)) {
                thumbnail4.setTag(images.get(start + 3));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start + 3), imageSize),
                                thumbnail4, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        setLoadingBar4Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // Hides bar 4 and retries once without a listener.
                                        setLoadingBar4Visible(false);
                                        imageLoader.displayImage(ImageUrlBuilder
                                                .buildImageUrl(getActivity(),
                                                        images.get(start + 3),
                                                        imageSize), thumbnail4);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        setLoadingBar4Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        setLoadingBar4Visible(false);
                                    }
                                });
            }
            // load images 5/9
            if (images.size() > (start + 4)) {
                thumbnail5.setTag(images.get(start + 4));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start + 4), imageSize),
                                thumbnail5, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        setLoadingBar5Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // Hides bar 5 and retries once without a listener.
                                        setLoadingBar5Visible(false);
                                        imageLoader.displayImage(ImageUrlBuilder
                                                .buildImageUrl(getActivity(),
                                                        images.get(start + 4),
                                                        imageSize), thumbnail5);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        setLoadingBar5Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        setLoadingBar5Visible(false);
                                    }
                                });
            }
            // load images 6/9
            if (images.size() > (start + 5)) {
                thumbnail6.setTag(images.get(start + 5));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start + 5), imageSize),
                                thumbnail6, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        setLoadingBar6Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // Hides bar 6 and retries once without a listener.
                                        setLoadingBar6Visible(false);
                                        imageLoader.displayImage(ImageUrlBuilder
                                                .buildImageUrl(getActivity(),
                                                        images.get(start + 5),
                                                        imageSize), thumbnail6);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        setLoadingBar6Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        setLoadingBar6Visible(false);
                                    }
                                });
            }
            // load images 7/9
            if (images.size() > (start + 6)) {
                thumbnail7.setTag(images.get(start + 6));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start + 6), imageSize),
                                thumbnail7, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        setLoadingBar7Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // Hides bar 7 and retries once without a listener.
                                        setLoadingBar7Visible(false);
                                        imageLoader.displayImage(ImageUrlBuilder
                                                .buildImageUrl(getActivity(),
                                                        images.get(start + 6),
                                                        imageSize), thumbnail7);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        setLoadingBar7Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        setLoadingBar7Visible(false);
                                    }
                                });
            }
            // load images 8/9
            if (images.size() > (start + 7)) {
                thumbnail8.setTag(images.get(start + 7));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start + 7), imageSize),
                                thumbnail8, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        setLoadingBar8Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // Hides bar 8 and retries once without a listener.
                                        setLoadingBar8Visible(false);
                                        imageLoader.displayImage(ImageUrlBuilder
                                                .buildImageUrl(getActivity(),
                                                        images.get(start + 7),
                                                        imageSize), thumbnail8);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        setLoadingBar8Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        setLoadingBar8Visible(false);
                                    }
                                });
            }
            // load images 9/9
            if (images.size() > (start + 8)) {
                thumbnail9.setTag(images.get(start + 8));
                imageLoader
                        .displayImage(
                                ImageUrlBuilder.buildImageUrl(getActivity(),
                                        images.get(start + 8), imageSize),
                                thumbnail9, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        setLoadingBar9Visible(true);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        // Hides bar 9 and retries once without a listener.
                                        setLoadingBar9Visible(false);
                                        imageLoader.displayImage(ImageUrlBuilder
                                                .buildImageUrl(getActivity(),
                                                        images.get(start + 8),
                                                        imageSize), thumbnail9);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        setLoadingBar9Visible(false);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                        setLoadingBar9Visible(false);
                                    }
                                });
            }
        } else {
            // Reached when neither the cache nor any response has added an item.
            alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
        }
    }

    /**
     * Resets all nine slots to a blank drawable with no tag, cancels their pending loads and hides
     * their bars. Any failure partway is reported, and the remaining slots keep their old state.
     */
    private void clearThumbnails() {
        try {
            // 1
            thumbnail1.invalidate();
            thumbnail1
                    .setImageResource(R.drawable.transperent_full);
            // A null tag makes a tap on this slot only log "No photo" until showImages fills it
            // again.
            thumbnail1.setTag(null);
            // Cancels any pending load for this view, so an image from the previous page does not
            // land in the slot after the new page is drawn.
            imageLoader.cancelDisplayTask(thumbnail1);
            // 2
            thumbnail2.invalidate();
            thumbnail2
                    .setImageResource(R.drawable.transperent_full);
            thumbnail2.setTag(null);
            imageLoader.cancelDisplayTask(thumbnail2);
            // 3
            thumbnail3.invalidate();
            thumbnail3
                    .setImageResource(R.drawable.transperent_full);
            thumbnail3.setTag(null);
            imageLoader.cancelDisplayTask(thumbnail3);
            // 4
            thumbnail4.invalidate();
            thumbnail4
                    .setImageResource(R.drawable.transperent_full);
            thumbnail4.setTag(null);
            imageLoader.cancelDisplayTask(thumbnail4);
            // 5
            thumbnail5.invalidate();
            thumbnail5
                    .setImageResource(R.drawable.transperent_full);
            thumbnail5.setTag(null);
            imageLoader.cancelDisplayTask(thumbnail5);
            // 6
            thumbnail6.invalidate();
            thumbnail6
                    .setImageResource(R.drawable.transperent_full);
            thumbnail6.setTag(null);
            imageLoader.cancelDisplayTask(thumbnail6);
            // 7
            thumbnail7.invalidate();
            thumbnail7
                    .setImageResource(R.drawable.transperent_full);
            thumbnail7.setTag(null);
            imageLoader.cancelDisplayTask(thumbnail7);
            // 8
            thumbnail8.invalidate();
            thumbnail8
                    .setImageResource(R.drawable.transperent_full);
            thumbnail8.setTag(null);
            imageLoader.cancelDisplayTask(thumbnail8);
            // 9
            thumbnail9.invalidate();
            thumbnail9
                    .setImageResource(R.drawable.transperent_full);
            thumbnail9.setTag(null);
            imageLoader.cancelDisplayTask(thumbnail9);
            // hide all progress bar
            setLoadingBar1Visible(false);
            setLoadingBar2Visible(false);
            setLoadingBar3Visible(false);
            setLoadingBar4Visible(false);
            setLoadingBar5Visible(false);
            setLoadingBar6Visible(false);
            setLoadingBar7Visible(false);
            setLoadingBar8Visible(false);
            setLoadingBar9Visible(false);
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), logTag, e);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden bar takes no layout space; the same holds for bars 2
     * to 9.
     */
    public void setLoadingBar1Visible(boolean loading) {
        if (loading)
            loadingBar1.setVisibility(View.VISIBLE);
        else
            loadingBar1.setVisibility(View.GONE);
    }

    public void setLoadingBar2Visible(boolean loading) {
        if (loading)
            loadingBar2.setVisibility(View.VISIBLE);
        else
            loadingBar2.setVisibility(View.GONE);
    }

    public void setLoadingBar3Visible(boolean loading) {
        if (loading)
            loadingBar3.setVisibility(View.VISIBLE);
        else
            loadingBar3.setVisibility(View.GONE);
    }

    public void setLoadingBar4Visible(boolean loading) {
        if (loading)
            loadingBar4.setVisibility(View.VISIBLE);
        else
            loadingBar4.setVisibility(View.GONE);
    }

    public void setLoadingBar5Visible(boolean loading) {
        if (loading)
            loadingBar5.setVisibility(View.VISIBLE);
        else
            loadingBar5.setVisibility(View.GONE);
    }

    public void setLoadingBar6Visible(boolean loading) {
        if (loading)
            loadingBar6.setVisibility(View.VISIBLE);
        else
            loadingBar6.setVisibility(View.GONE);
    }

    public void setLoadingBar7Visible(boolean loading) {
        if (loading)
            loadingBar7.setVisibility(View.VISIBLE);
        else
            loadingBar7.setVisibility(View.GONE);
    }

    public void setLoadingBar8Visible(boolean loading) {
        if (loading)
            loadingBar8.setVisibility(View.VISIBLE);
        else
            loadingBar8.setVisibility(View.GONE);
    }

    public void setLoadingBar9Visible(boolean loading) {
        if (loading)
            loadingBar9.setVisibility(View.VISIBLE);
        else
            loadingBar9.setVisibility(View.GONE);
    }

    /**
     * Handles one list request. It keeps the action that loadPage already applied to pageIndex, so
     * a response whose status is false, or a failed request, can reverse it.
     */
    private class ImagesResponseHandler extends AsyncHttpResponseHandler {

        /**
         * The action loadPage applied: 1, -1, 0, or any other value, which the undo steps leave
         * alone.
         */
        private int pageDelta = 0;

        public ImagesResponseHandler(int pageDelta) {
            super();
            this.pageDelta = pageDelta;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Shows the shared progress view for the length of the request.
            setLoading(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] response) {
            try {
                // The body is decoded as UTF-8 text before JSON parsing.
                String result = new String(response, "UTF-8");
                if (result.length() > 0) {
                    ErrorLogger.logDebug(logTag, "getImages response:" + result);
                    // Category is not generic, so this token gives the same type as
                    // Category.class.
                    Type gsonType = new TypeToken<Category>() {
                    }.getType();
                    // parse response
                    Gson gson = new Gson();
                    Category packageData = gson.fromJson(result, gsonType);
                    if (packageData != null) {

                        // A false status shows the empty-state text and reverses the page move.
                        // The grid stays blank because clearThumbnails already ran.
                        if (packageData.statuscode != true) {

                            if (emptyText.getVisibility() == View.GONE)
                                emptyText.setVisibility(View.VISIBLE);

                            // undo the page change of the failed request
                            if (pageDelta == 1) {
                                // Reverses the increment from a next-page request.
                                pageIndex--;
                            } else if (pageDelta == -1) {
                                // Reverses the decrement from a previous-page request.
                                pageIndex++;
                            } else if (pageDelta == 0)
                                pageIndex = 0;

                        } else {

                            // Only a true status with a non-empty list is appended and drawn.
                            if (packageData.statuscode == true && packageData.imageData != null && !packageData.imageData.isEmpty()) {

                                if (emptyText.getVisibility() == View.VISIBLE)
                                    emptyText.setVisibility(View.GONE);

                                // A non-numeric total_count throws here and is reported below,
                                // before anything is appended.
                                totalCount = Integer.valueOf(packageData
                                        .total_count);
                                // Appends in server order. The new items land at indices start
                                // onward only when the list held exactly start items before, which
                                // holds when pages are fetched one after another.
                                for (int i = 0; i < packageData.imageData.size(); i++)
                                    images.add(packageData.imageData.get(i));
                                // Stores the grown list and count on the application object, then
                                // reloads them, so the fragment's list and totalCount match what
                                // the application now holds.
                                cacheImages(getActivity(), images, totalCount);
                                loadCachedImages(getActivity());
                                // Draws the page at pageIndex from the updated list.
                                showImages();
                            } else {

                                // True status with no items: the empty-state text is hidden and a
                                // message is shown, and pageIndex is not reversed.
                                if (emptyText.getVisibility() == View.VISIBLE)
                                    emptyText.setVisibility(View.GONE);

                                alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
                            }
                        }

                    } else {

                        // The body parsed to null, which is handled like an empty result.
                        if (emptyText.getVisibility() == View.VISIBLE)
                            emptyText.setVisibility(View.GONE);

                        alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
                    }
                } else {
                    // An empty body only shows the message.
                    alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
                }

            } catch (Exception e) {
                // Decoding or parsing errors are reported, and pageIndex keeps any move loadPage
                // made.
                ErrorLogger.reportError(getActivity(), logTag, e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // AsyncHttpResponseHandler calls onFinish after both success and failure, so the
            // progress view is stopped either way.
            setLoading(false);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] errorResponse, Throwable e) {
            try {
                ErrorLogger.logDebug(logTag, "error:" + e.getMessage());
                // Also stopped here; onFinish stops it a second time.
                setLoading(false);
                // undo the page change of the failed request, as a false status does
                if (pageDelta == 1 || pageDelta == -1) {
                    // Undoes the move: a next press that took pageIndex from 1 to 2 goes back to
                    // 1.
                    pageIndex -= pageDelta;
                } else if (pageDelta == 0) {
                    // The reset action already set 0, so this only restates it. An action of -2
                    // changes nothing.
                    pageIndex = 0;
                }
            } catch (Exception ee) {
                // A failure inside the undo is reported under the same tag.
                ErrorLogger.reportError(getActivity(), logTag, ee);
            }
        }
    }

}
