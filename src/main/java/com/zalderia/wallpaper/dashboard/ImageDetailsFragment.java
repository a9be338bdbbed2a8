/*
 * Shows one wallpaper full screen, lets the user step forward and back through a list held on the
 * application object, and offers download or delete, set as wallpaper, share and reverse image
 * search. Navigation either shows a list entry already held or requests a page from the server;
 * that page's handler appends the results, stores and reloads the list, then shows the current
 * entry. Download, share and set-as-wallpaper go through queueDownload, which fetches a fresh
 * bitmap and writes it as JPEG in SaveImageTask. The chain ends in onImageDownloaded, where the
 * queue item's flags pick the follow-up. currentPos, totalCount, photos and photo are the state
 * these paths share.
 */
package com.zalderia.wallpaper.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.android.progressview.CircularProgressView;
import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.DashboardActivity;
import com.zalderia.wallpaper.MyApplication;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.zalderia.wallpaper.api.ImageUrlBuilder;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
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
import com.zalderia.wallpaper.permissions.AlertDialogHelper;
import com.zalderia.wallpaper.zoom.ImageZoomHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageDetailsFragment extends Fragment {

	private String logTag = getClass().getSimpleName();
	/**
	 * Shared Universal Image Loader instance, set in onCreate and used by both displayFullImage
	 * and queueDownload, so a failure in initImageLoader leaves it null for both.
	 */
	ImageLoader imageLoader;	
	/**
	 * The entry on screen, set from the "Category" argument or by loadCurrentImage from photos at
	 * currentPos, and read by the download, share, wallpaper and search actions.
	 */
	private ImageData photo;	
	private AlertDialogHelper alertHelper = new AlertDialogHelper();
	private boolean imageLoaded = false;
	
	
	/**
	 * Local copy of the list held on MyApplication; restoreImageList replaces its contents, and
	 * the response handler appends new pages before storing it back.
	 */
	private ArrayList<ImageData> photos = new ArrayList<ImageData>();		
	/**
	 * Index of the shown entry in photos, kept between 0 and totalCount - 1 by the navigation
	 * methods.
	 */
	private int currentPos= 0;
	/**
	 * Size of the whole list, used as the upper bound for navigation; it comes from the "total"
	 * argument, then from the application object, then from each page response.
	 */
	private int totalCount = 0;
	private ImageView nextIcon;
	private ImageView prevIcon;
	private FrameLayout frmNext;
	private FrameLayout frmPrevious;
	private ImageView fullPhotoView;
	private ImageZoomHelper mAttacher;
	private ImageView downloadIcon;
	private FrameLayout downloadButton;
	private ImageView setWallpaperIcon;
	private FrameLayout setWallpaperButton;
	private ImageView searchIcon;
	private FrameLayout searchButton;
	private ImageView shareIcon;
	private FrameLayout shareButton;
	private TextView noImageAvailable;
	/**
	 * Kept so requestImagePage can cancel the running list request before starting another.
	 */
	private AsyncHttpClient httpClient;
	/**
	 * Modal spinner shown while a full-size image is fetched and saved, managed only through
	 * showProgressDialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Handles the four action buttons. Without storage permission the click only triggers the
	 * permission request and is dropped, so the user must tap again after granting; this check
	 * covers the search button too.
	 */
	View.OnClickListener actionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			
			// Set when a permission request was made; it stops the actions below from running in
			// the same click.
			boolean isDownloading = false;
			if(getActivity() instanceof DashboardActivity)
			{
				DashboardActivity activity = (DashboardActivity)getActivity();
				if(activity!=null&&!activity.hasStoragePermissions())
				{
					isDownloading = true;
					activity.requestStoragePermissions();
				}
			}
			
			if(!isDownloading && photo!=null)
			{
				 if(v == downloadButton)
				{						
					
					// The download button toggles: when the image is not on storage it downloads,
					// otherwise it deletes the stored file and refreshes the icon back to the
					// download glyph.
					if(!AppUtils.isImageDownloaded(getActivity(), photo))
					{
						AnalyticsUtils.trackEvent(getActivity(),"Google Play Store", "Image Details", "Download");
						downloadImage();
					}				
					else
					{
						AnalyticsUtils.trackEvent(getActivity(),"Google Play Store", "Image Details", "Delete");
						String sdcardPath = AppUtils.findImagePath(getActivity(), photo);
						if(sdcardPath!=null&&sdcardPath.length()>0)
						{
							File file = new File(sdcardPath);
							AppUtils.removeDownloadedFile(getActivity(), file);
						}
						
						updateDownloadIcon();
					}
					
				}
				else if(v == setWallpaperButton)
				{
					AnalyticsUtils.trackEvent(getActivity(),"Google Play Store", "Image Details", "Set As Wallpaper");
					setAsWallpaper();
				}
				else if(v == shareButton)
				{
					AnalyticsUtils.trackEvent(getActivity(),"Google Play Store", "Image Details", "Share");
					shareImage();
				}
				else if(v == searchButton)
				{
					AnalyticsUtils.trackEvent(getActivity(),"Google Play Store", "Image Details", "Search");
					searchByImage();
				}
			}
		}
	};
	
	/**
	 * Navigation is refused while offline, since moving reloads the image and may need a page
	 * request.
	 */
	View.OnClickListener navClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			if(!AppUtils.isNetworkAvailable(getActivity()))
			{
				alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
				return;
			}
			if(v == frmNext)
			{
				showNextPhoto();
			}
			else if(v == frmPrevious)
			{
				showPreviousPhoto();
			}
		}
	};
	
	
	/**
	 * Number of entries requested per list page.
	 */
	private int pageSize = 12;
	/**
	 * Height passed when building image URLs; onCreate replaces the default 720 with the screen
	 * height.
	 */
	private int required_height = 720;
	
	/**
	 * Arguments arrive as strings; "start" and "total" must be decimal integers or parseInt
	 * throws, and onCreate does not catch it. Example: start "3" and total "40" give currentPos 3
	 * and totalCount 40. A "Category" argument holds one ImageData as JSON and makes bindViews
	 * show that entry directly.
	 */
	private void readArguments() {
	 
		Bundle bundle = getArguments();
		if (bundle != null) 
		{			
			if(bundle.containsKey("start"))
			{
				String start = bundle.getString("start");
				currentPos = Integer.parseInt(start);
			}
			
			if(bundle.containsKey("total"))
			{
				String total = bundle.getString("total");
				totalCount = Integer.parseInt(total);
			}
			
			if(bundle.containsKey("Category"))
			{
				String imageData = bundle.getString("Category");
				ErrorLogger.logDebug(logTag, "Category Image Deatails::"+imageData);
				photo = new ImageData();
				photo = new Gson().fromJson(imageData, ImageData.class);
			}			 
			
			
		}
	}
	
	private void initImageLoader() {
		try
		{		
			imageLoader = ImageLoader.getInstance();
		}catch(Exception e)
		{
			ErrorLogger.reportError(getActivity(), logTag, e);
		}
	}

	/**
	 * Order matters: restoreImageList runs after readArguments, so the count held on the
	 * application object replaces the "total" argument unless restoring throws. required_height is
	 * set here, before the view exists, so displayFullImage sees the screen height.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		readArguments();
		AnalyticsUtils.trackScreen(getActivity(), "Image Details");
		initImageLoader();			
		restoreImageList(getActivity());
		
		required_height = AdUtils.getScreenHeight(getActivity());
	}
	
	/**
	 * Errors while binding are reported rather than thrown, so a failing lookup still returns the
	 * inflated layout, with later fields possibly left null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_image_details, container, false);
		try
		{
			bindViews(view);
		}catch(Exception e)
		{
			ErrorLogger.reportError(getActivity(), logTag, e);
		}
		
		return view;
	}
	
	 /**
	  * Looks up each control, attaches the two click listeners and wraps the photo view in the
	  * zoom helper. It has to finish before displayFullImage or loadCurrentImage run, because both
	  * write to fullPhotoView and the icons.
	  */
	 private void bindViews(View view) 
	 {
		 noImageAvailable = view.findViewById(R.id.imgNoMedia);
		 noImageAvailable.setText(R.string.no_service_available);
		 noImageAvailable.setVisibility(View.GONE);
		 
		 nextIcon = view.findViewById(R.id.img_next);
		 frmNext = view.findViewById(R.id.frm_next);
		 frmNext.setOnClickListener(navClickListener);		 
		 
		 prevIcon = view.findViewById(R.id.img_previous);
		 frmPrevious = view.findViewById(R.id.frm_previous);
		 frmPrevious.setOnClickListener(navClickListener);
		 		 
		 
		 shareIcon = view.findViewById(R.id.imgShare);
		 shareButton = view.findViewById(R.id.frmShare);
		 shareButton.setOnClickListener(actionClickListener);		 
		 
		 downloadIcon = view.findViewById(R.id.imgDownload);
		 downloadButton = view.findViewById(R.id.frmDownload);
		 downloadButton.setOnClickListener(actionClickListener);
		 
		 setWallpaperIcon = view.findViewById(R.id.imgSetAsWallpaper);
		 setWallpaperButton = view.findViewById(R.id.frmSetAsWallpaper);
		 setWallpaperButton.setOnClickListener(actionClickListener);
		 
		 searchIcon = view.findViewById(R.id.imgSearch);
		 searchButton = view.findViewById(R.id.frmSearch);
		 searchButton.setVisibility(View.VISIBLE);
		 searchButton.setOnClickListener(actionClickListener);		
		 
		fullPhotoView = view.findViewById(R.id.imgFullPhoto);
		mAttacher = new ImageZoomHelper(fullPhotoView);	
		mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// Tint is applied before the first load, so updateArrowStates can later dim an arrow over
		// the normal color.
		applyIconTint();
		// A photo passed in the arguments is shown as is; otherwise the entry at currentPos comes
		// from photos or from a page request.
		if(photo!=null)
		{
			displayFullImage();
		}
		else
		{
			if(AppUtils.isNetworkAvailable(getActivity()))
			{
				loadCurrentImage();
			}
			else
			{
				alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
			}
		}	
	}
	 
	 /**
	  * Multiplies the accent color into each icon; enableNextArrow and enablePreviousArrow reuse
	  * the same color to restore an arrow.
	  */
	 public void applyIconTint()
	 {
		 String colorString = "#D32F2F";
		int color = Color.parseColor(colorString);
		nextIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
		prevIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);		
		
		shareIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
		downloadIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
		setWallpaperIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
		searchIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
		
	 }
	 
	 /**
	  * Only dims, never re-enables; showNextPhoto and showPreviousPhoto re-enable both arrows
	  * before loading. Example: totalCount 5 and currentPos 4 dims next; currentPos 0 dims
	  * previous; totalCount 1 dims both.
	  */
	 private void updateArrowStates()
	 {
		 if(currentPos == totalCount-1)
		 {
			 disableNextArrow();
		 }
		 if(currentPos == 0)
		 {
			 disablePreviousArrow();
		 }
	 }
	
	 /**
	  * The dimmed color only marks the arrow as unavailable; the click still reaches
	  * showNextPhoto, which checks the bounds itself.
	  */
	 private void disableNextArrow()
	 {
		 int color = Color.parseColor("#77777777");		
		 nextIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
	 }
	 
	 private void enableNextArrow()
	 {
		 int color = Color.parseColor("#D32F2F");		
		 nextIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
	 }
	private void disablePreviousArrow() 
	{
		int color = Color.parseColor("#77777777");		
		 prevIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);		
	}
	private void enablePreviousArrow() 
	{
		 int color = Color.parseColor("#D32F2F");		
		 prevIcon.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
		
	}
	/**
	 * Example: totalCount 5 and currentPos 3 moves to 4 and loads it; at currentPos 4 nothing
	 * loads and the next arrow is dimmed. Each successful move also asks the dashboard to refresh
	 * its interstitial and restart the banner cycle.
	 */
	private void showNextPhoto()
	 {
		 if(currentPos<totalCount-1)
		 {
			 currentPos++;	 
			 enableNextArrow();
			 enablePreviousArrow();			 
			loadCurrentImage();
			
			if(getActivity() instanceof DashboardActivity)
			{
				DashboardActivity activity = (DashboardActivity)getActivity();
				if(activity!=null)
				{					
					activity.refreshInterstitial();
					activity.restartBannerCycle();
				}
			}
						
		 }
		 else
		 {
			 disableNextArrow();
		 }
	 }
	 
	 /**
	  * Mirror of showNextPhoto with the lower bound 0.
	  */
	 private void showPreviousPhoto()
	 {
		 if(currentPos > 0)
		 {			
			 currentPos--;
			 enableNextArrow();
			 enablePreviousArrow();
			 loadCurrentImage();
			if(getActivity() instanceof DashboardActivity)
			{
				DashboardActivity activity = (DashboardActivity)getActivity();
				if(activity!=null)
				{					
					activity.refreshInterstitial();
					activity.restartBannerCycle();
				}
			}
		 }
		 else
		 {
			 disablePreviousArrow();
		 }
	 }
	 
	 /**
	  * Shows photos[currentPos] when the list already holds it, otherwise requests a page.
	  * Example: with 12 entries held, currentPos 12 triggers a request, whose handler appends the
	  * results and calls this method again.
	  */
	 private void loadCurrentImage()
	 {		 
		 if(AppUtils.isNetworkAvailable(getActivity()))
		 {
			 try
			 {
				 if(currentPos == totalCount-1)
				 {
					 disableNextArrow();
				 }
				 if(photos.size()>currentPos)
				 {
					 photo = photos.get(currentPos);				 
					 displayFullImage();
				 }
				 else
				 {
					 int page_no = 1;
					 requestImagePage(page_no);
				 }
			 }catch(Exception ex)
			 {
				 ErrorLogger.reportError(getActivity(), logTag, ex);
			 }
		 }
		 else
		 {
			 alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
		 }
	 }
	
	/**
	 * Passes currentPos and pageSize as strings to ImageUrlBuilder.buildPageParams. Any earlier
	 * list request is cancelled and a fresh client is built for each request.
	 */
	private void requestImagePage(int page_no)
	{
		if(AppUtils.isNetworkAvailable(getActivity()))
		{
			try
			{
				RequestParams params = ImageUrlBuilder.buildPageParams(getActivity(),""+currentPos, ""+ pageSize);
				
				if(httpClient!=null)
				{
					httpClient.cancelRequests(getActivity(),true);
				}
				httpClient = new AsyncHttpClient();				
				// Timeout in milliseconds, so 60 seconds.
				httpClient.setTimeout(60000);
				httpClient.setUserAgent(AppUtils.getStringPref(getActivity(),".hd_wallpaper_backup",""));
				
				httpClient.get(getActivity(), ImageUrlBuilder.getListUrl(getActivity()),params,new ImageListResponseHandler());
			}catch(Exception ex)
			{
				ErrorLogger.reportError(getActivity(), logTag, ex);
			}
		}
		else
		{
			alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available));
		}
	}

	/**
	 * Keeps the list on the application object so it outlives this fragment; the total is stored
	 * through setPosition and read back by restoreImageList through getPosition.
	 */
	public void storeImageList(Context context, ArrayList<ImageData> images,int total)
	{
		try
		{
			MyApplication application = (MyApplication)context.getApplicationContext();
			application.setImageList(images);
			application.setPosition(total);
		}catch(Exception ex)
		{
			ErrorLogger.reportError(getActivity(), logTag, ex);
		}
	}
	/**
	 * Replaces photos with the application's list and totalCount with its stored value. If the
	 * cast fails nothing changes; if a later step throws, photos may already be cleared and
	 * totalCount keeps its old value.
	 */
	public void restoreImageList(Context context)
	{
		try
		{
			MyApplication application = (MyApplication)context.getApplicationContext();
			photos.clear();
			photos.addAll(application.getImageList());
			totalCount = application.getPosition();
		}catch(Exception ex)
		{
			ErrorLogger.reportError(getActivity(), logTag, ex);
		}
	}

	/**
	 * Clears the view first so the previous wallpaper is not left visible while the next one
	 * loads. The listener drives the UI: start disables the action buttons and shows the spinner,
	 * success re-enables them and refreshes the icons and arrows, failure shows a message, and the
	 * other three callbacks stop the spinner.
	 */
	private void displayFullImage()
	{
		fullPhotoView.setImageBitmap(null);
		
		ErrorLogger.logDebug(logTag, "required_height:"+required_height);
		imageLoader.displayImage(ImageUrlBuilder.buildImageUrl(getActivity(),photo,required_height), fullPhotoView,new ImageLoadingListener() {
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
				try
				{
					setLoading(false);
				}catch(Exception ex)
				{
					ErrorLogger.reportError(getActivity(), logTag, ex);
				}
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
				try
				{
					
					setLoading(false);	
					mAttacher.resetZoom();
					mAttacher.update();
					imageLoaded = true;
					enableActionButtons();
					updateDownloadIcon();
					updateArrowStates();
				}catch(Exception ex)
				{
					ErrorLogger.reportError(getActivity(), logTag, ex);
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
				try
				{
					
					ErrorLogger.logDebug(logTag, "failReason getCause:"+failReason.getCause());
					ErrorLogger.logDebug(logTag, "failReason getType:"+failReason.getType());
					
					// Only an I/O failure shows the no-image text; all failure types show the
					// failure message.
					if(failReason.getType() == FailReason.FailType.IO_ERROR)
					{
						if(noImageAvailable.getVisibility() == View.GONE)
						noImageAvailable.setVisibility(View.VISIBLE);
					}
					
					
					setLoading(false);	
					alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
				}catch(Exception ex)
				{
					ErrorLogger.reportError(getActivity(), logTag, ex);
				}
			}
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
				setLoading(true);
				disableActionButtons();
			}
		});
	}
	
	/**
	 * Starts from the download glyph and switches to the delete glyph only when storage permission
	 * is held and the file exists, matching the toggle in actionClickListener.
	 */
	private void updateDownloadIcon() {
			
		downloadIcon.setImageResource(R.drawable.ic_down_white);
		if(getActivity() instanceof DashboardActivity)
		{
			DashboardActivity activity = (DashboardActivity)getActivity();
			if(activity!=null&&activity.hasStoragePermissions())
			{
				if(!AppUtils.isImageDownloaded(getActivity(), photo))
				{
					downloadIcon.setImageResource(R.drawable.ic_down_white);
				}
				else
				{
					downloadIcon.setImageResource(R.drawable.ic_delete);
				}
			}
		}
	}

	
	
	/**
	 * The search button is left out, so it stays usable while an image loads.
	 */
	private void enableActionButtons() {
		downloadButton.setEnabled(true);
		setWallpaperButton.setEnabled(true);
		shareButton.setEnabled(true);
	}
	
	private void disableActionButtons() {
		downloadButton.setEnabled(false);
		setWallpaperButton.setEnabled(false);
		shareButton.setEnabled(false);
	}
	




	CircularProgressView progressView;
	/**
	 * The progress view is created on first use and reused; stopping before it exists does
	 * nothing.
	 */
	private void setLoading(boolean isLoading)
	{
		try
		{
			if(isLoading)
			{
				if(progressView==null)
				{
					progressView = new CircularProgressView(getActivity());
				}
				if(progressView!=null)
				{
					String colorString = "#D32F2F";
					int color = Color.parseColor(colorString);						
					progressView.setColor(color);
					progressView.run();
				}
			}		
			else
			{
				if(progressView!=null)
					progressView.stop();
			}
		}catch(Exception ex)
		{
			ErrorLogger.reportError(getActivity(), logTag, ex);
		}
	}

	/**
	 * The library calls onStart, then onSuccess or onFailure, then onFinish, so onFinish is where
	 * the spinner stops and the buttons come back for both outcomes.
	 */
	private class ImageListResponseHandler extends AsyncHttpResponseHandler {
		@Override
		public void onStart() {
			super.onStart();
			
			try
			{
				disableActionButtons();
				setLoading(true);
				// Clearing the view keeps the previous image hidden while the page loads.
				fullPhotoView.setImageResource(android.R.color.transparent);
			}catch(Exception ex)
			{
				ErrorLogger.reportError(getActivity(), logTag, ex);
			}
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseData) 
		{
			try
			{
				String response = new String(responseData,"UTF-8");
				
				if(response.length()>0)
				{
					ErrorLogger.logDebug(logTag, "response:"+response);
					Category category = new Gson().fromJson(response, Category.class);
					// A false status code shows the placeholder text and leaves the list as it is.
					if(category!=null && !category.statuscode)
					{
						if(noImageAvailable.getVisibility() == View.GONE)
							noImageAvailable.setVisibility(View.VISIBLE);
						return;
					}
					else if(category!=null&&category.statuscode&&category.imageData!=null&&!category.imageData.isEmpty())
					{
						if(noImageAvailable.getVisibility() == View.VISIBLE)
							noImageAvailable.setVisibility(View.GONE); 
						
						// Integer.valueOf throws on a non-numeric total_count; the catch below
						// reports it before anything is appended, so the list is unchanged.
						totalCount = Integer.valueOf(category.total_count);
						
						// Entries are appended in response order after those already held.
						for(int i=0;i<category.imageData.size();i++)
						{
							photos.add(category.imageData.get(i));
						}
							
						// Storing then restoring makes the application's list and photos match
						// before loadCurrentImage looks up currentPos again.
						storeImageList(getActivity(),photos,totalCount);
						restoreImageList(getActivity());					
						loadCurrentImage();
					}
					else
					{
						if(noImageAvailable.getVisibility() == View.VISIBLE)
							noImageAvailable.setVisibility(View.GONE);
					 alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
					}
				}
				else
				{
					// An empty body gets the same message as a result with no images.
					alertHelper.showMessage(getActivity(), getString(R.string.No_images_found));
				}
			}
			catch(Exception ex)
			{
				ErrorLogger.reportError(getActivity(), logTag, ex);
			}
		}
		
		
		@Override
		public void onFinish() {
			super.onFinish();
			
			try
			{
				setLoading(false);
				enableActionButtons();
			}catch(Exception ex)
			{
				ErrorLogger.reportError(getActivity(), logTag, ex);
			}
		}
		
		/**
		 * Only the spinner is stopped here; onFinish re-enables the buttons afterwards.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseData, Throwable error) {
			try
			{
				ErrorLogger.logDebug(logTag, "error:"+error.getMessage());
				setLoading(false);
			}catch(Exception ex)
			{
				ErrorLogger.reportError(getActivity(), logTag, ex);
			}
			
		}
	}

	/**
	 * Shares the stored file directly if the image is already on storage; otherwise it queues a
	 * download with isShare set, and onImageDownloaded shares once the file is written. Nothing is
	 * queued when prepareImageDirectory returns null or empty.
	 */
	public void shareImage()
	{
		
		if(!AppUtils.isImageDownloaded(getActivity(), photo))
		{

			MyQueue queueItem = new MyQueue();
			queueItem.photo = photo;
			queueItem.setAsWallpaper = false;	
			queueItem.isShare = true;
			
			try
			{
				String basePath = AppUtils.prepareImageDirectory(getActivity(),true);
				if(basePath!=null&&basePath.length()!=0)
				{
					try {			
						queueDownload(queueItem);		
				}catch(Exception ex)
				{
					ErrorLogger.reportError(getActivity(), logTag, ex);
				}
				}
			}catch(Exception e)
			{
				ErrorLogger.reportError(getActivity(), logTag, e);
			}
		}
		else
		{
			String sdcardPath = AppUtils.findImagePath(getActivity(), photo);
			if(sdcardPath!=null&&sdcardPath.length()>0)
			{		
				AdUtils.shareImage(getActivity(), sdcardPath  ,getString(R.string.share_txt));
			}
				
		}
	}
	
	/**
	 * Opens a reverse image search page through ACTION_VIEW, passing the same display URL that
	 * displayFullImage loads as the image_url parameter.
	 */
	private void searchByImage() {
		
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/searchbyimage?client=webbrowser&rls=en&site=search&image_url="+ImageUrlBuilder.buildImageUrl(getActivity(),photo,required_height)));
			startActivityForResult(intent, 108);
		}catch(Exception e)
		{
			ErrorLogger.reportError(getActivity(), logTag, e);
		}
	}
	
	/**
	 * Writes a fetched bitmap to storage: the write runs in doInBackground off the UI thread, and
	 * the result is handled on the UI thread in onPostExecute. The queue item carries the photo
	 * and the follow-up flags through to onImageDownloaded.
	 */
	private class SaveImageTask extends AsyncTask<String,Void,Boolean>
	{
		private Bitmap bitmap;
		private MyQueue queueItem;
		/**
		 * Set in the background step and read in handleSaveResult, which AsyncTask runs after
		 * doInBackground returns.
		 */
		String fileName = "";
		@Override
		protected Boolean doInBackground(String... params) {
			return saveBitmapToFile(params);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			handleSaveResult(result);
		}
		
		public SaveImageTask(MyQueue queueItem,Bitmap bitmap) {
			
			this.queueItem = queueItem;
			this.bitmap = bitmap;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
		 /**
		  * Example: id 42 and name lake give "Nature_42_lake.jpg". An existing file with that name
		  * is deleted and rewritten as JPEG at quality 100. A null bitmap or an IOException
		  * returns false without reporting; other exceptions are reported and also return false.
		  */
		 protected Boolean saveBitmapToFile(String... params) 
		 {			 
			boolean saved = false;
			try
			{
				fileName = "Nature_"+queueItem.photo.id +"_"+queueItem.photo.name+".jpg";
				if(bitmap!=null)
				{
					try
					{
						File file = new File(AppUtils.prepareImageDirectory(getActivity(),false),fileName);
						
						ErrorLogger.logDebug(logTag, "Saving Path:"+file.getPath());
												
						if(file.exists())
						file.delete();
						
					    FileOutputStream fos = new FileOutputStream(file);
					    try
					    {
					    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);					   
					    	fos.flush();
					    }
					    finally
					    {
					    	// Closing in finally releases the stream even when compress or flush
					    	// throws.
					    	fos.close();	
					    }
					    
					    saved = true;
					}catch(IOException e)
					{
						// a write failure is reported through the false result
					}
				}
				
			}catch(Exception ex)
			{
				ErrorLogger.reportError(getActivity(), logTag, ex);
			}
		
			if(saved)
			{
				ErrorLogger.logDebug(logTag, "successfully to download");
			}
			else
			{
				ErrorLogger.logDebug(logTag, "failed to download");
			}
			 return saved;
		}
		
		/**
		 * The progress dialog is dismissed first in both cases. On success, sdcardPath gets the
		 * bare file name and onImageDownloaded takes over; on failure, any partly written file is
		 * removed, and the failure message appears only when such a file existed.
		 */
		protected void handleSaveResult(Boolean result)
		{
			super.onPostExecute(result);
			
			try
			{
				showProgressDialog(false, "");
				if(result)
				{
					ErrorLogger.logDebug(logTag,"Wallpaper has been download successfully.");
					
					if(fileName==null||fileName.length()==0)
						return;
					
					queueItem.photo.sdcardPath = fileName;
					
					onImageDownloaded(queueItem);
				}
				else
				{					
					try
					{
						if(fileName==null||fileName.length()==0)
							return;
						
						File file = new File(AppUtils.prepareImageDirectory(getActivity(), false),fileName);
						
						if(file!=null&&file.exists())
						{
							AppUtils.removeDownloadedFile(getActivity(), file);
							alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
						}
					}catch(Exception ex)
					{
						ErrorLogger.reportError(getActivity(), logTag, ex);
					}
				}		
			}catch(Exception ex)
			{
				ErrorLogger.reportError(getActivity(), logTag, ex);
			}
			
			
		}
		
		
	}
	

	/**
	 * Like shareImage but with setAsWallpaper set; an image already on storage goes straight to
	 * setWallpaperFromFile.
	 */
	private void setAsWallpaper()
	{
		if(!AppUtils.isImageDownloaded(getActivity(), photo))
		{
			MyQueue queueItem = new MyQueue();
			queueItem.photo = photo;
			queueItem.setAsWallpaper = true;	
			queueItem.isShare = false;
			
			try
			{
				String basePath = AppUtils.prepareImageDirectory(getActivity(),true);
				if(basePath!=null&&basePath.length()!=0)
				{
					try {			
						queueDownload(queueItem);		
				}catch(Exception ex)
				{
					ErrorLogger.reportError(getActivity(), logTag, ex);
				}
				}
			}catch(Exception e)
			{
				ErrorLogger.reportError(getActivity(), logTag, e);
			}
		}
		else
		{
			String sdcardPath = AppUtils.findImagePath(getActivity(), photo);
			if(sdcardPath!=null&&sdcardPath.length()>0)
			{
				setWallpaperFromFile(sdcardPath);
			}
				
		}
	}

	/**
	 * Queues a fresh download with both flags off; the delete branch in actionClickListener keeps
	 * this from running for an image already stored.
	 */
	private void downloadImage() 
	{

		MyQueue queueItem = new MyQueue();
		queueItem.photo = photo;
		queueItem.setAsWallpaper = false;	
		queueItem.isShare = false;
		
		try
		{
			String basePath = AppUtils.prepareImageDirectory(getActivity(),true);
			if(basePath!=null&&basePath.length()!=0)
			{
				try {			
					queueDownload(queueItem);		
			}catch(Exception ex)
			{
				ErrorLogger.reportError(getActivity(), logTag, ex);
			}
			}
		}catch(Exception ex)
		{
			ErrorLogger.reportError(getActivity(), logTag, ex);
		}
	
		
	}
	
	
	/**
	 * Both cache entries for the download URL are evicted first, so loadImage fetches the image
	 * again instead of reusing a cached bitmap. The progress dialog opens when loading starts,
	 * with a share or download message. Failure, cancelling or a null bitmap close it, and success
	 * hands the bitmap to SaveImageTask, which closes it.
	 */
	public void queueDownload(final MyQueue queueItem) {
		
		final String url_path = ImageUrlBuilder.getDownloadUrl(getActivity(),queueItem.photo);
		
		ErrorLogger.logDebug(logTag, "url_path:"+url_path);
		
		DiskCacheUtils.removeFromCache(url_path, imageLoader.getDiskCache());
		MemoryCacheUtils.removeFromCache(url_path, imageLoader.getMemoryCache());

		imageLoader.loadImage(url_path, new ImageLoadingListener() {
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				setLoading(false);				
				showProgressDialog(false, "");
				}
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
				String message = queueItem.isShare ? getString(R.string.Preparing_to_share)
						: getString(R.string.Download_image);
					
				showProgressDialog(true, message);	
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				showProgressDialog(false, "");
				alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
				 			
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
				
				if(loadedImage!=null)
				{
					new SaveImageTask(queueItem,loadedImage).execute();
				}
				else
				{
					showProgressDialog(false, "");
					alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
				}
			}
		});
	}
	
	/**
	 * Resolves the saved file through AppUtils.findImagePath; if no path comes back, nothing
	 * further happens. Otherwise the file goes to AppUtils.addToLibrary, the icon is refreshed,
	 * and the flags pick one follow-up, with setAsWallpaper checked before isShare.
	 */
	public void onImageDownloaded(MyQueue queueItem)
	{
		String sdcardPath = AppUtils.findImagePath(getActivity(), queueItem.photo);
		if(sdcardPath!=null&&sdcardPath.length()>0)
		{
			ErrorLogger.logDebug("sdcardPath", sdcardPath);
			
			File file = new File(sdcardPath);
			
			AppUtils.addToLibrary(getActivity(), file);
			
			updateDownloadIcon();
			if(queueItem.setAsWallpaper)
			{			
				setWallpaperFromFile(sdcardPath);
			}
			else if(queueItem.isShare)
			{
				AdUtils.shareImage(getActivity(), sdcardPath  ,getString(R.string.share_txt));
			}
			else
			{
				alertHelper.showMessage(getActivity(), getString(R.string.Downloaded_successfully));
			}
			
		}
	}
	
	/**
	 * Scans the file first so the media scanner supplies a content Uri, then offers a chooser for
	 * ACTION_ATTACH_DATA with that Uri; a path that is not a regular file does nothing.
	 */
	public void setWallpaperFromFile(String path)
	{	
		try {
		    File file = new File(path);	
		    
			if (file != null && file.isFile()) 
			{
				MediaScannerConnection.scanFile(getActivity(), new String[] { file.toString() },null,new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(final String path, final Uri uri) {

								try
								{
									// The scan callback may arrive off the UI thread, so starting
									// the activity is posted with runOnUiThread; a detached
									// fragment makes getActivity() null here and lands in the
									// catch below.
									getActivity().runOnUiThread(new Runnable() {

													@Override
													public void run() {												
														setLoading(false);														
														ErrorLogger.logDebug(logTag,"picUri : "+ uri);
														
														try
														{
															Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
															setAsIntent.addCategory(Intent.CATEGORY_DEFAULT);
															setAsIntent.setDataAndType(uri, "image/*");
															setAsIntent.putExtra("mimeType", "image/*");
															startActivity(Intent.createChooser(setAsIntent,"Set as:" ));
														}
														catch(Exception e)
														{
															ErrorLogger.reportError(getActivity(), logTag, e);
															// If starting the chooser throws, the same Uri is
															// opened with ACTION_VIEW as a fallback.
															try
															{
																Intent intent = new Intent();
															    intent.setAction(android.content.Intent.ACTION_VIEW);
															    intent.setDataAndType(uri, "image/*");
															    startActivity(intent);
															}catch(Exception ex)
															{
																ex.printStackTrace();
															}
														}
													}
												});
								}catch(Exception e)
								{
									 ErrorLogger.reportError(getActivity(), logTag, e);
									 setLoading(false);
									 alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
								 }
																 
							}
						});
			}
			
		} catch (Exception ex) {
			ErrorLogger.reportError(getActivity(), logTag, ex);
			setLoading(false);
			alertHelper.showMessage(getActivity(), getString(R.string.Fail_to_load_image));
		} 
	}
	
	
	/**
	 * Shows the dialog with the given text, or dismisses it; a dismiss while hidden does nothing,
	 * and a show while visible only updates the message.
	 */
	private void showProgressDialog(boolean show,String text)
	{
		if(show)
		{
			try
			{
					// The dialog is created once and reused; each call sets its message.
					// Cancelling is off, so only code dismisses the dialog.
					if(progressDialog==null)
					{
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);						
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					}
					progressDialog.setMessage(text);
					
					if(progressDialog!=null&&!progressDialog.isShowing())
				 {
				 progressDialog.show();
				 }
				
			}catch(Exception e)
			{
				ErrorLogger.reportError(getActivity(), logTag, e);
			}
	
		}
		else
		{
			try
			{
				
				if(progressDialog!=null && progressDialog.isShowing())
				 {
				 progressDialog.dismiss();		
				
				 }
			}catch(Exception er){
				 ErrorLogger.reportError(getActivity(), logTag, er);
			 }			
		}
	}

}
