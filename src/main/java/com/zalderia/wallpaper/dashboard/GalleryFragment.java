/*
 * Shows the app's saved images in a paged grid of nine thumbnails, with previous and next buttons,
 * and hands a tapped thumbnail's image to the host activity. Creating the view binds every widget
 * and then calls loadPage, which posts a task that reloads the saved list from AppUtils and passes
 * it to changePage. changePage moves pageIndex and calls showImages, which fills the nine slots
 * through the shared ImageLoader. pageIndex, totalCount and imageDataList are shared by the page
 * buttons, the thumbnail taps and the redraw, so a page change blanks the slots before filling
 * them again. Saved images are read only when the host is MyGallaryActivity and reports storage
 * permission, and pages change only while AppUtils reports a network connection.
 */
package com.zalderia.wallpaper.dashboard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.MyGallaryActivity;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.zalderia.wallpaper.crashreport.AdUtils;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.gson.Gson;
import com.zalderia.wallpaper.permissions.AlertDialogHelper;
import com.zalderia.wallpaper.api.ImageUrlBuilder;

import java.util.ArrayList;

/**
 * The host-specific steps (the permission check, opening an image, and the refreshInterstitial and
 * restartBannerCycle calls) run only when getActivity() is a MyGallaryActivity.
 */
public class GalleryFragment extends Fragment {


    /**
     * Message shown in place of the grid when the saved list is empty; bindViews sets its text and
     * background.
     */
    private TextView noMediaText;
    /**
     * Log tag for the ErrorLogger calls; it is the runtime class name, so a subclass would log
     * under its own name.
     */
    private String     simpleName    = getClass().getSimpleName();
    private FrameLayout previousButton, nextButton;
    private ImageView   previousIcon;
    private ImageView   nextIcon;
    private TextView    pageText;
    /**
     * Size passed to ImageUrlBuilder for every thumbnail request; onCreate replaces the 720
     * default with the screen width before any page is drawn.
     */
    private int imageSize = 720;
    /**
     * Nine thumbnail slots in grid order; slot N shows list item pageIndex * pageSize + N - 1, and
     * its tag holds that ImageData so a tap can find it.
     */
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ImageView imageView5;
    private ImageView imageView6;
    private ImageView imageView7;
    private ImageView imageView8;
    private ImageView imageView9;
    /**
     * Spinners paired one to one with the thumbnail slots, shown while that slot's image is
     * loading.
     */
    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private ProgressBar progressBar4;
    private ProgressBar progressBar5;
    private ProgressBar progressBar6;
    private ProgressBar progressBar7;
    private ProgressBar progressBar8;
    private ProgressBar progressBar9;
    /**
     * Shared loader singleton, set in onCreate; it stays null if getInstance throws.
     */
    ImageLoader imageLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.trackScreen(getActivity(),"Downloads");
        // Thumbnails are requested at the full screen width, and every later showImages call uses
        // this value.
        imageSize =  AppUtils.getScreenWidth(getActivity());
        // Fetched here, before onCreateView, so the loader is already set when bindViews starts
        // the first page load.
        initImageLoader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the loader singleton; an exception is reported and leaves imageLoader null rather
     * than stopping fragment creation.
     */
    private void initImageLoader()
    {
        try {
            imageLoader =  ImageLoader.getInstance();
        }catch (Exception e)
        {
            ErrorLogger.reportError(getActivity(), simpleName, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // A failure while binding is reported and the inflated view is still returned, so the
        // screen can appear with some widgets left unbound.
        try{
            bindViews(view);
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), simpleName, e);
        }
        return view;
    }

    /**
     * Looks up every widget, attaches the two shared click listeners, hides the empty message and
     * the spinners, then starts the first page load. It must run after imageLoader is set, because
     * the load it starts calls clearImages and showImages.
     */
    private void bindViews(View rootView) {


        noMediaText = rootView.findViewById(R.id.imgNoMedia);
        noMediaText.setBackgroundResource(R.drawable.bg_white);
        noMediaText.setText(R.string.no_download);
        // Starts hidden; updateEmptyState shows it once a load finds nothing.
        noMediaText.setVisibility(View.GONE);

        // initialize the paging buttons
        pageText =  rootView.findViewById(R.id.txt_page);
        // showImages writes the one-based page number into this text on each redraw.
        pageText.setVisibility(View.INVISIBLE);
        nextIcon = rootView.findViewById(R.id.img_next);
        nextButton = rootView.findViewById(R.id.frm_next);
        // Both paging buttons share pageClickListener, which tells them apart by comparing the
        // clicked view with nextButton and previousButton.
        nextButton.setOnClickListener(pageClickListener);
        previousIcon = rootView.findViewById(R.id.img_previous);
        previousButton = rootView.findViewById(R.id.frm_previous);
        previousButton.setOnClickListener(pageClickListener);


        // initialize the image view list
        imageView1 = rootView.findViewById(R.id.image01);
        // All nine slots share thumbClickListener, which works out the list position from which
        // slot was tapped.
        imageView1.setOnClickListener(thumbClickListener);
        imageView2 = rootView.findViewById(R.id.image02);
        imageView2.setOnClickListener(thumbClickListener);
        imageView3 = rootView.findViewById(R.id.image03);
        imageView3.setOnClickListener(thumbClickListener);
        imageView4 = rootView.findViewById(R.id.image04);
        imageView4.setOnClickListener(thumbClickListener);
        imageView5 = rootView.findViewById(R.id.image05);
        imageView5.setOnClickListener(thumbClickListener);
        imageView6 = rootView.findViewById(R.id.image06);
        imageView6.setOnClickListener(thumbClickListener);
        imageView7 = rootView.findViewById(R.id.image07);
        imageView7.setOnClickListener(thumbClickListener);
        imageView8 = rootView.findViewById(R.id.image08);
        imageView8.setOnClickListener(thumbClickListener);
        imageView9 = rootView.findViewById(R.id.image09);
        imageView9.setOnClickListener(thumbClickListener);

        // initialize the progress bars
        progressBar1 = rootView.findViewById(R.id.progressBar01);
        // In this class the spinners are shown only from a slot's onLoadingStarted callback.
        progressBar1.setVisibility(View.GONE);
        progressBar2 = rootView.findViewById(R.id.progressBar02);
        progressBar2.setVisibility(View.GONE);
        progressBar3 = rootView.findViewById(R.id.progressBar03);
        progressBar3.setVisibility(View.GONE);
        progressBar4 = rootView.findViewById(R.id.progressBar04);
        progressBar4.setVisibility(View.GONE);
        progressBar5 = rootView.findViewById(R.id.progressBar05);
        progressBar5.setVisibility(View.GONE);
        progressBar6 = rootView.findViewById(R.id.progressBar06);
        progressBar6.setVisibility(View.GONE);
        progressBar7 = rootView.findViewById(R.id.progressBar07);
        progressBar7.setVisibility(View.GONE);
        progressBar8 = rootView.findViewById(R.id.progressBar08);
        progressBar8.setVisibility(View.GONE);
        progressBar9 = rootView.findViewById(R.id.progressBar09);
        progressBar9.setVisibility(View.GONE);



        // Both arrows start in the enabled color; updateArrowStates greys out the ones at the
        // edges once the first page is drawn.
        tintArrows();
        // -2 matches none of changePage's actions, so pageIndex is kept and the current page is
        // redrawn; for a new fragment that is page 0.
        loadPage(-2);
    }

    /**
     * Applies the enabled color to both arrows with MULTIPLY, the same color that enableNextArrow
     * and enablePreviousArrow use.
     */
    public void tintArrows()
    {

        int iconColor = Color.parseColor("#D32F2F");
        nextIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
        previousIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Reloads the saved images and redraws for the given changePage action. The work is posted to
     * handler rather than run inline, so when bindViews calls it, it runs after onCreateView has
     * returned the view.
     */
    public void loadPage(final int action)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The list is emptied first. If the host is not MyGallaryActivity or lacks storage
                // permission, the list stays empty and updateEmptyState shows the message.
                imageDataList.clear();
                if (getActivity() instanceof MyGallaryActivity)
                {
                    MyGallaryActivity activity = (MyGallaryActivity) getActivity();
                    if (activity!=null && activity.hasStoragePermissions() )
                    {
                        // The fresh saved list replaces the old contents before changePage reads
                        // it to pick the page.
                        imageDataList.addAll(AppUtils.loadSavedImages());
                        changePage(action);
                    }
                }

                // Runs whether or not a page was drawn, so the message follows the list as it
                // stands after this reload.
                updateEmptyState();
            }
        });

    }
    /**
     * Shows noMediaText only when the list is empty and hides it otherwise; the visibility checks
     * skip the call when the state already matches.
     */
    private void updateEmptyState() {
        if (imageDataList!=null && imageDataList.isEmpty()) {
            if (noMediaText.getVisibility()==View.GONE)
            {
                noMediaText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (noMediaText.getVisibility()==View.VISIBLE)
            {
                noMediaText.setVisibility(View.GONE);
            }

        }
    }



    /**
     * Opens the image at its list position, passing position and totalCount as strings with the
     * image as JSON. Any exception is reported, not thrown.
     */
    private void openImage(ImageData imagedata,int position)
    {
        try
        {
            Gson parser = new Gson();

            // The image is handed over as JSON text built with default Gson settings, and the
            // debug log records that same text.
            String imageJson = parser.toJson(imagedata);
            ErrorLogger.logDebug(simpleName, "Category::"+imageJson);
            // The instanceof test also fails when getActivity() is null, so a detached fragment
            // skips the open without an error.
            if (getActivity() instanceof MyGallaryActivity)
            {
               MyGallaryActivity activity = (MyGallaryActivity) getActivity();
                if (activity!=null)
                {
                    // Position and count are sent as decimal strings built by string
                    // concatenation; position is the zero-based list index computed in
                    // thumbClickListener.
                    activity.openImageViews(""+position, ""+totalCount,imageJson);
                }
            }

        }catch(Exception e)
        {
            ErrorLogger.reportError(getActivity(), simpleName, e);
        }

    }

    /**
     * Only greys out arrows and never re-enables them; the page click handler enables both before
     * each page change.
     */
    private void updateArrowStates() {
        // Integer division marks the last page. Example: 30 images / 9 = 3, so pageIndex 3 (shown
        // as "4") greys out the next arrow. An exact multiple like 18 gives 2, one past the last
        // filled index, so the click handler checks that case separately.
        if (pageIndex == (totalCount / pageSize))
        {
            disableNextArrow();
        }

        if (pageIndex ==0)
        {
            disablePreviousArrow();
        }
    }

    /**
     * Greying is only a color filter. The button stays clickable, and pageClickListener checks the
     * page bounds itself.
     */
    private void disableNextArrow() {
        int iconColor = Color.parseColor("#77777777");
        nextIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }
    /**
     * Restores the same color that tintArrows applies at the start.
     */
    private void enableNextArrow() {
        int iconColor = Color.parseColor("#D32F2F");
        nextIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }
    /**
     * Like disableNextArrow, this only recolors the icon; a previous click on page 0 is stopped by
     * the pageIndex check in pageClickListener.
     */
    private void disablePreviousArrow()
    {
        int iconColor = Color.parseColor("#77777777");
        previousIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }
    private void enablePreviousArrow()
    {
        int iconColor = Color.parseColor("#D32F2F");
        previousIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    }
    /**
     * Created when the fragment is constructed, so it posts to the looper of the constructing
     * thread; loadPage uses it to defer reloads.
     */
    private Handler handler = new Handler();
    /**
     * Saved images in the order AppUtils.loadSavedImages returns them; loadPage clears and refills
     * it, and paging, redraws and thumbnail taps all index into it.
     */
    private ArrayList<ImageData> imageDataList = new ArrayList<>();
    // action: 1 next page, -1 previous page, 0 first page,
    // 2 step back when the current page no longer has images
    public void changePage(int action) {
        // Every action, including reading the already loaded local list, waits on
        // AppUtils.isNetworkAvailable; without a connection pageIndex and the slots stay as they
        // are and an alert is shown.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {

                // clearImages catches its own exceptions, so a failure while blanking still lets
                // the page change go ahead.
                clearImages();
                // pageIndex moves without bounds checks here; pageClickListener checks the edges
                // before it passes 1 or -1, and 0 resets to the first page.
                if (action == 1) {
                    pageIndex++;
                } else if (action == -1) {
                    pageIndex--;
                } else if (action == 0) {
                    pageIndex = 0;
                } else if (action == 2) {
                    // Action 2 is used after the saved list may have shrunk. Example with pageSize
                    // 9: at pageIndex 1 with 9 images left, start is 9 and 9 > 9 is false, so
                    // the page is empty and the view steps back one page.
                    if (imageDataList.size()>0) {
                        int start = pageIndex * pageSize;
                        ErrorLogger.logDebug(simpleName, "imageData.size():" + imageDataList.size());
                        ErrorLogger.logDebug(simpleName, "start:" + start);
                        if (imageDataList.size() > start) {
                            ErrorLogger.logDebug(simpleName, "No Need previous click");
                        } else {
                            ErrorLogger.logDebug(simpleName, "Need previous click");
                            // performClick runs pageClickListener at once. When pageIndex is above
                            // 0 and totalCount is not 0, that handler calls changePage(-1) itself,
                            // and this call then goes on with the index already lowered.
                            previousButton.performClick();
                        }
                    }
                    else
                    {
                        // With no images left, the screen is left by getActivity().onBackPressed().
                        // showImages below then finds the list empty and shows the "no images
                        // found" alert.
                        getActivity().onBackPressed();
                    }
                }

                // Runs for every action value, so after the nested previous click in action 2 it
                // draws the page that click already moved to.
                showImages();

            } catch (Exception e) {
                // Exceptions from reading the list or drawing are reported, not thrown, so a
                // failed page change leaves the slots as they were when it failed.
                ErrorLogger.reportError(getActivity(), simpleName, e);
            }
        }
        else
        {
            // Shown instead of any page change; pageIndex and the slots are left untouched.
            dialogHelper.showAlert(getActivity(), getString(R.string.connection_title),
                    getString(R.string.connection_not_available));
        }
    }

    /**
     * Fills the nine slots from imageDataList starting at pageIndex * pageSize, each through its
     * own loader request that toggles the paired spinner. It does not blank the slots itself, so
     * callers clear them first, as changePage does.
     */
    private void showImages() {
        int size = imageDataList.size();
        if (size>0) {
            // totalCount is only updated for a non-empty list. An empty list keeps the previous
            // count, which the page buttons and openImage still read.
            totalCount = size;
            ErrorLogger.logDebug(simpleName, "total images :" + totalCount);
            // The label is one-based: pageIndex 0 shows as 1.
            pageText.setText("" + (pageIndex + 1));
            // First list index for this page. Example: pageIndex 2 gives 9 * 2 = 18, so the slots
            // show items 18 to 26 where they exist. Slots past the end of the list keep the blank
            // image and null tag from clearImages.
            final int start = pageSize * pageIndex;
            // Arrow states use the totalCount set just above, so the next arrow greys out on the
            // last page found by integer division.
            updateArrowStates();

            // Each slot is filled only if the list reaches that far; a page holding 4 images fills
            // slots 1 to 4.
            if (imageDataList.size() > start) {
                // The tag is set before loading starts, so a tap opens the image even while its
                // thumbnail is still loading or after the load fails.
                imageView1.setTag(imageDataList.get(start));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start),
                        imageSize), imageView1, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view)
                            {
                                setProgressBar1Visible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                // On failure the spinner is hidden and a URL built the same way is
                                // requested once more without a listener, so that retry shows no
                                // spinner and is not retried again. The item is looked up again by
                                // index in imageDataList when the failure arrives.
                                setProgressBar1Visible(false);
                                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start),
                                        imageSize), imageView1);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                setProgressBar1Visible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar1Visible(false);
                            }
                        });
            }
            // Slots 2 to 9 repeat the slot 1 pattern with offsets start + 1 to start + 8, each
            // with its own view, spinner setter and single retry.
            if (imageDataList.size() > (start + 1)) {
                imageView2.setTag(imageDataList.get(start + 1));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+1),
                        imageSize), imageView2, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgressBar2Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        setProgressBar2Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+1),
                                imageSize), imageView2);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        setProgressBar2Visible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgressBar2Visible(false);
                    }
                });
            }
            if (imageDataList.size() > (start + 2)) {
                imageView3.setTag(imageDataList.get(start + 2));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+2),
                        imageSize), imageView3, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setProgressBar3Visible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                setProgressBar3Visible(false);
                                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+2),
                                        imageSize), imageView3);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                setProgressBar3Visible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar3Visible(false);
                            }
                        });
            }
            if (imageDataList.size() > (start + 3)) {
                imageView4.setTag(imageDataList.get(start + 3));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+3),
                        imageSize), imageView4, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgressBar4Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        setProgressBar4Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+3),
                                imageSize), imageView4);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        setProgressBar4Visible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgressBar4Visible(false);
                    }
                });
            }
            if (imageDataList.size() > (start + 4)) {
                imageView5.setTag(imageDataList.get(start + 4));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+4),
                        imageSize), imageView5, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgressBar5Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        setProgressBar5Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+4),
                                imageSize), imageView5);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        setProgressBar5Visible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgressBar5Visible(false);
                    }
                });
            }
            if (imageDataList.size() > (start + 5)) {
                imageView6.setTag(imageDataList.get(start + 5));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+5),
                        imageSize), imageView6, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgressBar6Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        setProgressBar6Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+5),
                                imageSize), imageView6);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        setProgressBar6Visible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgressBar6Visible(false);
                    }
                });
            }
            if (imageDataList.size() > (start + 6)) {
                imageView7.setTag(imageDataList.get(start + 6));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+6),
                        imageSize), imageView7, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgressBar7Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        setProgressBar7Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+6),
                                imageSize), imageView7);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        setProgressBar7Visible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgressBar7Visible(false);
                    }
                });
            }
            if (imageDataList.size() > (start + 7)) {
                imageView8.setTag(imageDataList.get(start + 7));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+7),
                        imageSize), imageView8, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setProgressBar8Visible(true);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                setProgressBar8Visible(false);
                                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+7),
                                        imageSize), imageView8);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                setProgressBar8Visible(false);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                setProgressBar8Visible(false);
                            }
                        });
            }
            // Slot 9 takes the last item of a full page. With 30 images on pageIndex 3, start is
            // 27, so only items 27 to 29 exist, slots 1 to 3 fill, and this slot stays blank.
            if (imageDataList.size() > (start + 8)) {
                imageView9.setTag(imageDataList.get(start + 8));
                imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+8),
                        imageSize), imageView9, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setProgressBar9Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        setProgressBar9Visible(false);
                        imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(), imageDataList.get(start+8),
                                imageSize), imageView9);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        setProgressBar9Visible(false);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setProgressBar9Visible(false);
                    }
                });
            }


        } else {
            // Reached when loadSavedImages returned nothing; after this returns, updateEmptyState
            // in loadPage also shows noMediaText.
            dialogHelper.showMessage(getActivity(), getString(R.string.No_images_found));
        }
    }


    /**
     * Resets every slot to the transparent drawable with a null tag, cancels its pending loader
     * request and hides all spinners. The null tag is what makes thumbClickListener ignore taps on
     * slots that the next page does not fill.
     */
    private void clearImages() {
        try {
            imageView1.invalidate();
            imageView1.setImageResource(R.drawable.transperent_full);
            imageView1.setTag(null);
            // Cancelling the request for this slot keeps a load started for the previous page from
            // being displayed into it.
            imageLoader.cancelDisplayTask(imageView1);
            imageView2.invalidate();
            imageView2.setImageResource(R.drawable.transperent_full);
            imageView2.setTag(null);
            imageLoader.cancelDisplayTask(imageView2);
            imageView3.invalidate();
            imageView3.setImageResource(R.drawable.transperent_full);
            imageView3.setTag(null);
            imageLoader.cancelDisplayTask(imageView3);
            imageView4.invalidate();
            imageView4.setImageResource(R.drawable.transperent_full);
            imageView4.setTag(null);
            imageLoader.cancelDisplayTask(imageView4);
            imageView5.invalidate();
            imageView5.setImageResource(R.drawable.transperent_full);
            imageView5.setTag(null);
            imageLoader.cancelDisplayTask(imageView5);
            imageView6.invalidate();
            imageView6.setImageResource(R.drawable.transperent_full);
            imageView6.setTag(null);
            imageLoader.cancelDisplayTask(imageView6);
            imageView7.invalidate();
            imageView7.setImageResource(R.drawable.transperent_full);
            imageView7.setTag(null);
            imageLoader.cancelDisplayTask(imageView7);
            imageView8.invalidate();
            imageView8.setImageResource(R.drawable.transperent_full);
            imageView8.setTag(null);
            imageLoader.cancelDisplayTask(imageView8);
            imageView9.invalidate();
            imageView9.setImageResource(R.drawable.transperent_full);
            imageView9.setTag(null);
            imageLoader.cancelDisplayTask(imageView9);
            setProgressBar1Visible(false);
            setProgressBar2Visible(false);
            setProgressBar3Visible(false);
            setProgressBar4Visible(false);
            setProgressBar5Visible(false);
            setProgressBar6Visible(false);
            setProgressBar7Visible(false);
            setProgressBar8Visible(false);
            setProgressBar9Visible(false);
        }
        catch(Exception e)
        {
            // A failure part way leaves the later slots and spinners as they were; it is reported
            // and not passed on to changePage.
            ErrorLogger.reportError(getActivity(), simpleName, e);
        }

    }

    /**
     * A hidden spinner is set to GONE rather than INVISIBLE. Slot 1's loader callbacks and
     * clearImages call this, and the other eight setters work the same way for their own spinners.
     */
    public void setProgressBar1Visible(boolean visible) {
        if (visible) {
            progressBar1.setVisibility(View.VISIBLE);
        } else {
            progressBar1.setVisibility(View.GONE);
        }

    }

    public void setProgressBar2Visible(boolean visible) {
        if (visible) {
            progressBar2.setVisibility(View.VISIBLE);
        } else {
            progressBar2.setVisibility(View.GONE);
        }
    }

    public void setProgressBar3Visible(boolean visible) {
        if (visible) {
            progressBar3.setVisibility(View.VISIBLE);
        } else {
            progressBar3.setVisibility(View.GONE);
        }
    }

    public void setProgressBar4Visible(boolean visible) {
        if (visible) {

            progressBar4.setVisibility(View.VISIBLE);
        } else {
            progressBar4.setVisibility(View.GONE);
        }
    }

    public void setProgressBar5Visible(boolean visible) {
        if (visible) {
            progressBar5.setVisibility(View.VISIBLE);
        } else {
            progressBar5.setVisibility(View.GONE);
        }

    }

    public void setProgressBar6Visible(boolean visible) {
        if (visible) {
            progressBar6.setVisibility(View.VISIBLE);
        } else {
            progressBar6.setVisibility(View.GONE);
        }

    }

    public void setProgressBar7Visible(boolean visible) {
        if (visible) {
            progressBar7.setVisibility(View.VISIBLE);
        } else {
            progressBar7.setVisibility(View.GONE);
        }

    }

    public void setProgressBar8Visible(boolean visible) {
        if (visible) {
            progressBar8.setVisibility(View.VISIBLE);
        } else {
            progressBar8.setVisibility(View.GONE);
        }

    }

    public void setProgressBar9Visible(boolean visible) {

        if (visible) {

            progressBar9.setVisibility(View.VISIBLE);
        } else {

            progressBar9.setVisibility(View.GONE);
        }
    }

    /**
     * Nine items per page, one per slot. showImages always fills exactly the offsets 0 to 8, so
     * this must stay equal to the number of slots.
     */
    private int pageSize = 9;
    /**
     * Zero-based page now shown; only changePage changes it, and loadPage reloads keep it.
     */
    private int pageIndex = 0;
    /**
     * Size of the list the last time showImages drew a non-empty page; it is 0 until then, which
     * makes pageClickListener ignore clicks.
     */
    private int totalCount = 0;
    /**
     * Shows the connection alert and the message for an empty list.
     */
    private AlertDialogHelper  dialogHelper = new AlertDialogHelper();

    /**
     * Opens the ImageData held in the tapped slot's tag; the position sent along is worked out
     * from pageIndex and the slot, not looked up in the list.
     */
    View.OnClickListener thumbClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageData imageData = (ImageData) v.getTag();
            if (imageData != null) {
                // List index of the tapped thumbnail is the page offset plus the slot number.
                // Example: pageIndex 1 and imageView3 give 9 + 2 = 11.
                int position = pageIndex * pageSize;
                if (v == imageView1) {
                    // the first thumbnail keeps the page offset
                } else if (v == imageView2) {
                    position = position + 1;
                } else if (v == imageView3) {
                    position = position + 2;
                } else if (v == imageView4) {
                    position = position + 3;
                } else if (v == imageView5) {
                    position = position + 4;
                } else if (v == imageView6) {
                    position = position + 5;
                } else if (v == imageView7) {
                    position = position + 6;
                } else if (v == imageView8) {
                    position = position + 7;
                } else if (v == imageView9) {
                    position = position + 8;
                }
                openImage(imageData,position);
            } else {
                // Blank slots have a null tag from clearImages, so tapping them only logs.
                ErrorLogger.logDebug(simpleName, "No photo");
            }
        }
    };
    /**
     * Moves one page forward or back after checking the network, that a page has been drawn and
     * that the target page exists. On a valid move it enables both arrows, changes the page and
     * then calls the host's refreshInterstitial and restartBannerCycle.
     */
    View.OnClickListener pageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (totalCount !=0) {
                    if (v == nextButton) {
                        ErrorLogger.logDebug(simpleName, "page number:"+(totalCount / pageSize));
                        // Already on the last page by integer division, so the click only greys
                        // the arrow.
                        if (pageIndex == (totalCount / pageSize)) {
                            disableNextArrow();
                        } else {
                            int start = (pageIndex+1)*pageSize;
                            // Catches the case where the list ends exactly on a page boundary.
                            // Example: 18 images at pageIndex 1 gives 18 / 9 = 2, which is not 1,
                            // but start is 18, which equals the size, so there is no next page.
                            if (imageDataList.size() == (start)) {
                                disableNextArrow();
                            }
                            else
                            {
                                // Both arrows are enabled before the move, and showImages then
                                // greys any edge. Example: with 20 images at pageIndex 1, 20 / 9 =
                                // 2 and start 18 is not 20, so changePage(1) moves to pageIndex 2
                                // and updateArrowStates greys the next arrow because 2 == 2.
                                enableNextArrow();
                                enablePreviousArrow();
                                changePage(1);
                                // The host is told after the page has changed. The instanceof
                                // check also rejects a null getActivity().
                                if (getActivity() instanceof MyGallaryActivity) {
                                    MyGallaryActivity activity = (MyGallaryActivity) getActivity();
                                    if (activity != null) {
                                        activity.refreshInterstitial();
                                        activity.restartBannerCycle();
                                    }
                                }
                            }
                        }

                    } else if (v == previousButton) {
                        // On the first page the click only greys the arrow, so this button never
                        // takes pageIndex below 0.
                        if (pageIndex == 0) {
                            disablePreviousArrow();
                        } else {
                            enableNextArrow();
                            enablePreviousArrow();
                            changePage(-1);
                            if (getActivity() instanceof MyGallaryActivity) {
                                MyGallaryActivity activity = (MyGallaryActivity) getActivity();
                                if (activity != null) {
                                    activity.refreshInterstitial();
                                    activity.restartBannerCycle();
                                }
                            }

                        }
                    }
                }
                else
                {
                    // totalCount is 0 until a non-empty page is drawn, so clicks before that only
                    // log.
                    ErrorLogger.logDebug(simpleName, "total page is " +totalCount);
                }
            }
            else
            {
                // Without a connection the click changes nothing and the alert is shown.
                dialogHelper.showAlert(getActivity(), getString(R.string.connection_title),
                        getString(R.string.connection_not_available));
            }

        }
    };
}
