/*
 * Hosts the wallpaper dashboard. onCreate puts a DashboardFragment into frame_container under a
 * fixed tag. Later screens are stacked on top through showFragment, which hides the tracked
 * current fragment and pushes a back-stack entry named after the new tag; openImageDetails is one
 * such caller and packs its three strings into an ImageDetailsFragment's arguments. onBackPressed
 * unwinds that stack, asks the dashboard fragment to reload cached images once the stack is empty,
 * and at the root needs a second press gated by AdManager's exit timer. Each options-menu action
 * records an analytics event first and routes any exception to ErrorLogger instead of letting it
 * escape.
 */
package com.zalderia.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalderia.wallpaper.crashreport.AdManager;
import com.zalderia.wallpaper.crashreport.AdUtils;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;
import com.zalderia.wallpaper.dashboard.DashboardFragment;
import com.zalderia.wallpaper.dashboard.ImageDetailsFragment;
import com.zalderia.wallpaper.dialog.Dialog;
import com.startapp.android.publish.StartAppSDK;

import java.util.Date;

public class DashboardActivity extends AdActivity {

    /**
     * Logging tag passed to every ErrorLogger call in this class; inside showFragment it is hidden
     * by the parameter of the same name.
     */
    private String tag = DashboardActivity.class.getSimpleName();

    private FragmentManager fragmentManager;
    /**
     * Keeps the last notification dialog so showNotificationDialog can dismiss it before building
     * another, which keeps two from being stacked.
     */
    Dialog dialog;
    /**
     * Replaced on every showFragment call, but committed only when the top-of-stack check in that
     * method passes.
     */
    private FragmentTransaction transaction;
    private Fragment fragment;
    /**
     * Tag of the fragment that showFragment hides next; it starts as the dashboard tag set in
     * onCreate.
     */
    private String currentTag;
    /**
     * Filled by initImageLoader; clearCache fetches its own instance instead of reading this
     * field.
     */
    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Here's where we init the SDK
        StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
        // The layout must contain frame_container, which both onCreate and showFragment place
        // fragments into.
        setContentView(R.layout.activity_dashboard);
        // Only fetches the singleton; MyApplication.initImageLoader configures it, and the
        // Application's onCreate runs before any activity.
        initImageLoader();
        // getActionBar() returns null when the theme has no action bar, so the title is set only
        // when one exists.
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_dashboard);
        }

        try {
            fragmentManager = getFragmentManager();
            fragment = new DashboardFragment();
            // This tag must match the one onBackPressed looks up. showFragment also uses
            // currentTag to find the fragment it hides.
            currentTag = "DashBoardFragmant";
            // If this throws, the error is only reported. When getFragmentManager() itself fails,
            // fragmentManager stays null.
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment, currentTag).commit();
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
        // Outside the try block, so the banner from AdActivity loads even when the fragment setup
        // failed.
        loadBanner();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();

        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
    }

    // region Menu Click events

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    /**
     * Each known id records an event with category "Google Play Store", action "Dashboard" and a
     * label taken from a string resource, then runs its action. Because handled starts as true, an
     * item whose action threw still counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.tvClearCache) {
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.setting_clear_cache));
                clearCache();
            } catch (Exception e) {
                ErrorLogger.reportError(getActivity(), tag, e);
            }
        } else if (id == R.id.tvSettingRateus) {
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                // Written before rateApp, so the value is stored even if opening the rating flow
                // throws.
                AppUtils.putIntPref(getActivity(), "rateus_count", -1);
                AdUtils.rateApp(getActivity());
            } catch (Exception e) {
                ErrorLogger.reportError(getActivity(), tag, e);
            }
        } else if (id == R.id.tvSettingNotification) {
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.send_notification));
                showNotificationDialog();
            } catch (Exception e) {
                ErrorLogger.reportError(getActivity(), tag, e);
            }
        } else if (id == R.id.more_from_us) {
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.more_apps));
                AdUtils.openMoreApps(getActivity());
            } catch (Exception e) {
                ErrorLogger.reportError(getActivity(), tag, e);
            }
        } else if (id == R.id.tell_a_friend_btn) {
            try {
                AnalyticsUtils.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.tell_a_friend));
                AdUtils.shareApp(getActivity());
            } catch (Exception e) {
                ErrorLogger.reportError(getActivity(), tag, e);
            }
        } else {
            // Unknown ids fall through to the framework default, and its result is returned as is.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Shows a single-choice list from freq_notification where index 0 means notifications are off
     * and any other index means on.
     */
    private void showNotificationDialog() {
        // Dismisses any dialog still showing from an earlier call.
        if (dialog != null) dialog.dismiss();

        try {
            int selectedIndex = 1; //By Default Enable Notification
            // send_push defaults to true when it was never stored, so the first time the dialog
            // opens index 1 is preselected.
            if (!AppUtils.getBooleanPref(getActivity(), "send_push", true)) {// disabled
                selectedIndex = 0;
            }

            dialog = new Dialog.Builder(AppUtils.getThemedContext(getActivity()))
                    .title(R.string.freq)
                    .items(R.array.freq_notification)
                    .itemsCallbackSingleChoice(selectedIndex, new Dialog.MaterialDialogCallback() {
                        @Override
                        public boolean onSelection(Dialog materialDialog, View view, int which, CharSequence charSequence) {
                            // Only index 0 stores false. With more than two entries in
                            // freq_notification, every entry after the first stores true.
                            if (which == 0) {
                                AppUtils.putBooleanPref(getActivity(), "send_push", false);
                            } else {//enabled
                                AppUtils.putBooleanPref(getActivity(), "send_push", true);
                            }
                            // Runs after the preference is written, so scheduling sees the choice
                            // just made.
                            AppUtils.scheduleNotification(true, getApplicationContext());
                            return false;
                        }
                    }).build();
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
    }

    /**
     * Clears the loader's memory and disk caches, stops it, and records today's date in
     * day-month-year form under last_user_update. The toast appears whether or not a loader was
     * found.
     */
    public void clearCache() {
        try {
            ImageLoader loader = ImageLoader.getInstance();
            if (loader != null) {
                loader.clearMemoryCache();
                loader.clearDiskCache();
                // stop() halts the loader's running tasks after both caches are emptied.
                loader.stop();
                AppUtils.putStringPref(getApplicationContext(), "last_user_update", AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy"));
            }
            ToastHelper.show(getActivity(), getString(R.string.cache_cleared));
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
    }

    // endregion

    // region Show List & Details

    public void showFragment(Fragment newFragment, String tag) {
        // From here on, tag means the fragment tag argument, not the logging field.
        transaction = fragmentManager.beginTransaction();
        // FragmentTransaction takes these in the order enter, exit, pop-enter, pop-exit.
        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_in_left_rev, R.anim.slide_out_right_rev);
        // Nothing happens when the back stack is not empty and its top entry already has this tag
        // (case ignored). Requesting the tag that is already on top therefore adds no entry.
        if (fragmentManager.getBackStackEntryCount() < 1 || (!fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equalsIgnoreCase(tag))) {

            // currentTag names the fragment last added through this method or onCreate. That
            // fragment is hidden before the new one is shown.
            Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }

            if (newFragment != null) {
                // currentTag changes only on the add path. An already added fragment is shown
                // instead, and currentTag keeps its old value.
                if (newFragment.isAdded()) {
                    transaction.show(newFragment);
                } else {
                    transaction.add(R.id.frame_container, newFragment, tag);
                    currentTag = tag;
                }
                // The entry is named after tag. The top-of-stack check above and onBackPressed
                // both read this name.
                transaction.addToBackStack(tag);
                // commit() schedules the transaction rather than running it at once, so
                // findFragmentByTag may not see the new fragment right away.
                transaction.commit();
            }
        }
    }


    /**
     * fromWhere is stored under "start" and start under "total". The "" + prefix turns null into
     * the text "null", so openImageDetails(null, "10", c) stores start="null" and total="10".
     */
    public void openImageDetails(String fromWhere, String start, String category) {
        try {

            ImageDetailsFragment fragment = new ImageDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("start", "" + fromWhere);
            bundle.putString("total", "" + start);
            bundle.putString("Category", category);
            fragment.setArguments(bundle);
            // The fixed tag here must equal the one onBackPressed compares against.
            showFragment(fragment, "ImageDetailsFragmant");

            // Runs only if showFragment returned without throwing; an exception skips it and is
            // only reported.
            restartBannerCycle();
        } catch (Exception e) {
            ErrorLogger.reportError(getActivity(), tag, e);
        }
    }

    // endregion

    @Override
    public void onBackPressed() {

        // With an empty back stack, a press while canExit() is false only starts AdManager's exit
        // timer with 3000 and shows exit_msg. The activity finishes only on a press made while
        // canExit() is true.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            if (AdManager.canExit()) {
                // The result is set before super.onBackPressed() finishes the activity, so the
                // caller receives RESULT_OK.
                setResult(Activity.RESULT_OK);
                super.onBackPressed();
            } else {

                AdManager.startExitTimer(3000);
                Toast.makeText(getActivity(), getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
            }

        } else {
            // The count is read again after super.onBackPressed(), so the branch below sees the
            // state after the press was handled.
            super.onBackPressed();
            // Runs after the fragment pop, for every press that had a back-stack entry.
            handleBackPressAd();
            if (fragmentManager.getBackStackEntryCount() == 0) {

                try {
                    // Found by the tag set in onCreate; a null result skips the reload.
                    DashboardFragment dashboardFragment = (DashboardFragment) fragmentManager.findFragmentByTag("DashBoardFragmant");
                    if (dashboardFragment != null) {
                        // Reloads cached images once the user is back at the dashboard root.
                        dashboardFragment.loadCachedImages(getActivity());
                    }

                } catch (Exception e) {
                    ErrorLogger.reportError(getActivity(), tag, e);
                }
            } else {

                try {
                    // For a remaining entry only debug lines are written; nothing else changes.
                    String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    ErrorLogger.logDebug(tag, "Fragment visible:" + fragmentName);
                    if (fragmentName.equals("ImageDetailsFragmant")) {
                        ImageDetailsFragment detailsFragment = (ImageDetailsFragment) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                        if (detailsFragment != null) {
                            ErrorLogger.logDebug(tag, "ImageDetailsFragmant");

                        }

                    }
                } catch (Exception e) {
                    ErrorLogger.reportError(getActivity(), tag, e);
                }

            }
        }

    }

    /**
     * Removes pending visibilityToggler posts from the inherited handler before super.onDestroy(),
     * so none of them run on a destroyed activity.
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
