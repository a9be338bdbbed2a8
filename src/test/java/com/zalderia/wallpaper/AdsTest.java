/*
 * Robolectric checks of ad behaviour on the dashboard and splash screens, run on AppTestBase's
 * server and storage setup. Each test sets connectivity, builds an activity, and advances the main
 * looper clock with idle and idleFor to reach the ad timers. The test gets Play services by
 * installing a package named com.google.android.gms. Interstitials are counted from analytics hits
 * recorded by the app's tracker, and the ad counters are read back as int preferences.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.free.nature.wallpaper.backgrounds.R;
import com.startapp.android.publish.banner.Banner;
import com.zalderia.wallpaper.crashreport.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestBase {

    /**
     * Cast to MyApplication to reach its tracker field.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private long interstitialHits() {
        // The category must match the app's string exactly, character for character, for a hit to
        // count.
        return app.tracker.hits().stream().filter(hit -> "Interstitial Add Displayed".equals(hit.get("category"))).count();
    }

    private int pref(String key) {
        // A preference that was never written reads as 0.
        return AppUtils.getIntPref(app, key, 0);
    }

    private DashboardActivity dashboardWithImages(int count) throws Exception {
        makeImages(count);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Waits until image01 carries a tag, which the tests take to mean the first page has
        // loaded.
        assertTrue(waitFor(() -> activity.findViewById(R.id.image01).getTag() != null));
        return activity;
    }

    // Banner: StartApp without Play services; shown 3 s after receipt, hidden 25 s later, shown 3 s after.
    @Test
    public void startAppBannerShowsAndCycles() {
        setOnline(true);
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        LinearLayout container = activity.findViewById(R.id.adLayout);
        // Runs the banner load so the first visibility timer starts from here.
        idle();
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof Banner);
        assertEquals(1, ((Banner) container.getChildAt(0)).getChildCount());

        // Traced from the comment's timings: shown at 3 s, hidden at 28 s, shown again at 31 s; so
        // visible at 27.5 s, gone at 28.5 s and 30.5 s, visible at 31.5 s.
        idleFor(27500);
        assertEquals(View.VISIBLE, container.getVisibility());
        idleFor(1000);
        assertEquals(View.GONE, container.getVisibility());
        idleFor(2000);
        assertEquals(View.GONE, container.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    // Banner branch: AdMob with Play services; a failed AdMob load falls back to StartApp.
    @Test
    public void admobBannerWithPlayServicesFallsBackToStartApp() {
        installPlayServices();
        setOnline(true);
        LinearLayout online = Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.adLayout);
        idle();
        assertEquals(1, online.getChildCount());
        assertTrue(online.getChildAt(0) instanceof com.google.android.gms.ads.e);

        setOnline(false);
        // create() runs while offline, so the AdMob load fails.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).create();
        // The network returns after the AdMob failure and before the fallback banner is answered.
        new Handler(Looper.getMainLooper()).post(() -> setOnline(true));
        LinearLayout offline = controller.start().resume().visible().get().findViewById(R.id.adLayout);
        idle();
        assertEquals(1, offline.getChildCount());
        assertTrue(offline.getChildAt(0) instanceof Banner);
        // The fallback banner starts hidden: still gone at 2.5 s and visible by 3.5 s, matching
        // its 3 s delay.
        assertEquals(View.GONE, offline.getVisibility());
        idleFor(2500);
        assertEquals(View.GONE, offline.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, offline.getVisibility());
    }

    // Every 7th page change shows an interstitial and resets "ad_counter" to 0.
    @Test
    public void seventhPageChangeShowsInterstitial() throws Exception {
        setOnline(true);
        DashboardActivity activity = dashboardWithImages(10);
        TextView page = activity.findViewById(R.id.txt_page);
        for (int change = 1; change <= 7; change++) {
            // Odd changes go forward and even ones back, so the page alternates between 2 and 1,
            // and the seventh change moves forward to 2; ten images are enough for a second page.
            boolean forward = change % 2 == 1;
            activity.findViewById(forward ? R.id.frm_next : R.id.frm_previous).performClick();
            String expected = forward ? "2" : "1";
            assertTrue(waitFor(() -> expected.contentEquals(page.getText())));
            if (change < 7) {
                // Before the seventh change, the counter equals the number of changes and no
                // interstitial has shown.
                assertEquals(change, pref("ad_counter"));
                assertEquals(0, interstitialHits());
            }
        }
        assertEquals(0, pref("ad_counter"));
        assertEquals(1, interstitialHits());
    }

    // Back presses from details count only online; every 2nd shows an interstitial and resets.
    @Test
    public void everySecondOnlineBackFromDetailsShowsInterstitial() throws Exception {
        setOnline(true);
        DashboardActivity activity = dashboardWithImages(3);
        for (int press = 1; press <= 3; press++) {
            // The second press is offline and not counted, so the counter reads 1, 1, then 2 on
            // the third press, which shows the interstitial and resets it to 0.
            boolean online = press != 2;
            activity.findViewById(R.id.image01).performClick();
            assertTrue(waitFor(() -> activity.getFragmentManager().getBackStackEntryCount() == 1));
            setOnline(online);
            activity.onBackPressed();
            idle();
            assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
            assertEquals(press == 3 ? 0 : 1, pref("ad_direct_counter"));
            assertEquals(press == 3 ? 1 : 0, interstitialHits());
            // Back online so the grid reloads before the next press taps image01.
            setOnline(true);
            assertTrue(waitFor(() -> activity.findViewById(R.id.image01).getTag() != null));
        }
    }

    // Splash ad: the native ad fills fl_adplaceholder 1 s after start online, nothing offline.
    @Test
    public void splashAdOnlyOnline() {
        setOnline(true);
        FrameLayout online = Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.fl_adplaceholder);
        // No ad at 0.9 s but one at 1.1 s, which puts the ad between those points.
        idleFor(900);
        assertEquals(0, online.getChildCount());
        idleFor(200);
        assertEquals(1, online.getChildCount());
        assertTrue(online.getChildAt(0) instanceof com.google.android.gms.ads.i);

        setOnline(false);
        FrameLayout offline = Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.fl_adplaceholder);
        // Five seconds offline is well past the online delay, so an empty placeholder means no ad
        // was requested.
        idleFor(5000);
        assertEquals(0, offline.getChildCount());
    }
}
