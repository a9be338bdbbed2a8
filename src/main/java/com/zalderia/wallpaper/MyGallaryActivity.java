/*
 * Hosts the downloaded-images screen with the same fragment-stack pattern as DashboardActivity,
 * rooted at a GalleryFragment under "DownLoadFragmant". openImageViews pushes an
 * ImageDetailFragment under "ImageViewsFragmant" through showFragment, which hides the fragment
 * named by currentTag. onBackPressed pops entries, calls loadPage(2) on the gallery once the stack
 * is empty, and finishes at once when nothing is left to pop. It reuses the dashboard layout and
 * title and has no options menu.
 */
package com.zalderia.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.hd.free.nature.wallpaper.backgrounds.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalderia.wallpaper.crashreport.ErrorLogger;
import com.zalderia.wallpaper.dashboard.GalleryFragment;
import com.zalderia.wallpaper.dashboard.ImageDetailFragment;
import com.startapp.android.publish.StartAppSDK;

public class MyGallaryActivity extends AdActivity {

    /**
     * Logging tag for ErrorLogger calls; hidden inside showFragment by its parameter of the same
     * name.
     */
    private String tag = MyGallaryActivity.class.getSimpleName();

    private FragmentManager fragmentManager;

    private FragmentTransaction transaction;
    private Fragment fragment;
    /**
     * Names the fragment showFragment hides next; it starts as the gallery tag from onCreate.
     */
    private String currentTag;
    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Here's where we init the SDK
        StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
        // Reuses the dashboard layout, so frame_container must be present in it.
        setContentView(R.layout.activity_dashboard);
        initImageLoader();
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_dashboard);
        }

        try {
            fragmentManager = getFragmentManager();
            fragment = new GalleryFragment();
            currentTag = "DownLoadFragmant";
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, currentTag).commit();
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }

        loadBanner();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();

        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
    }

    // region Show List & Details

    public void showFragment(Fragment newFragment, String tag) {
        // In this method, tag is the fragment tag argument, not the logging field.
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_in_left_rev, R.anim.slide_out_right_rev);
        // A request for the tag already on top (case ignored) adds nothing. Otherwise currentTag
        // changes only when the fragment is added, not when an added one is shown again.
        if (fragmentManager.getBackStackEntryCount() < 1 || (!fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equalsIgnoreCase(tag))) {

            Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }

            if (newFragment != null) {
                if (newFragment.isAdded()) {
                    transaction.show(newFragment);
                } else {
                    transaction.add(R.id.frame_container, newFragment, tag);
                    currentTag = tag;
                }
                // The entry is named after tag, which is the name the top-of-stack check and
                // onBackPressed read.
                transaction.addToBackStack(tag);
                transaction.commit();

            }
        }
    }


    /**
     * Argument keys do not follow the parameter names: fromWhere goes under "start" and start
     * under "total". A null value is stored as the text "null" because of the "" + prefix.
     */
    public void openImageViews(String fromWhere, String start, String category) {
        try {

            ImageDetailFragment fragment = new ImageDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("start", "" + fromWhere);
            bundle.putString("total", "" + start);
            bundle.putString("Category", category);
            fragment.setArguments(bundle);
            showFragment(fragment, "ImageViewsFragmant");
            // Called only after showFragment returns normally.
            restartBannerCycle();
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
    }

    // endregion

    @Override
    public void onBackPressed() {

        // There is no exit timer here: with an empty back stack a press finishes at once with
        // RESULT_OK.
        if (fragmentManager.getBackStackEntryCount() == 0) {

            setResult(Activity.RESULT_OK);
            super.onBackPressed();

        } else {
            super.onBackPressed();
            // Runs after each fragment pop, before the stack is inspected again.
            handleBackPressAd();
            if (fragmentManager.getBackStackEntryCount() == 0) {

                try {
                    // Only reached once the back stack is empty, and looked up by the tag set in
                    // onCreate; a null result is skipped.
                    GalleryFragment galleryFragment = (GalleryFragment) fragmentManager.findFragmentByTag("DownLoadFragmant");
                    if (galleryFragment != null) {
                        // Asks the gallery to load page 2 once the user is back at its root.
                        galleryFragment.loadPage(2);
                    }

                } catch (Exception e) {
                    ErrorLogger.reportError(getActivity(), tag, e);
                }
            } else {

                try {
                    // Reads the name of the new top entry; for "ImageViewsFragmant" the code only
                    // writes debug lines.
                    String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    ErrorLogger.logDebug(tag, "Fragment visible:" + fragmentName);
                    if (fragmentName.equals("ImageViewsFragmant")) {
                        ImageDetailFragment detailsFragment = (ImageDetailFragment) fragmentManager.findFragmentByTag("ImageViewsFragmant");
                        if (detailsFragment != null) {
                            ErrorLogger.logDebug(tag, "ImageViewsFragmant");

                        }

                    }
                } catch (Exception e) {
                    ErrorLogger.reportError(getActivity(), tag, e);
                }

            }
        }

    }

    /**
     * Cancels pending visibilityToggler posts on the inherited handler before super.onDestroy(),
     * so none of them run after destruction.
     */
    @Override
    public void onDestroy() {
        try {
            handler.removeCallbacks(visibilityToggler);
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
        super.onDestroy();
    }
}
