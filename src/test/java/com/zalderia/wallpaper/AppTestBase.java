/*
 * Sets up each Robolectric app test. Before each test it starts a server on port 8089 over fresh
 * temporary image and store folders, points external storage at AppConstants.externalStorageDir,
 * deletes leftover downloads, clears the image loader caches, closes the exit window and starts
 * the tracker. After each test it stops the server. Subclasses give the server content with
 * makeImages, switch connectivity with setOnline, and run the app's posted work with idle, idleFor
 * or waitFor, because that work runs only when the test drives the main looper.
 */
package com.zalderia.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.zalderia.wallpaper.analytics.AnalyticsUtils;
import com.zalderia.wallpaper.crashreport.AdManager;
import com.zalderia.wallpaper.crashreport.AppConstants;
import com.zalderia.wallpaper.server.WallpaperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Starts the wallpaper server stand-in over images the test makes, mounts external storage where
 * the app keeps its downloads, and grants the storage permissions.
 */
@Config(shadows = AppTestBase.MediaScannerShadow.class)
public abstract class AppTestBase {

    /**
     * A new folder tree for each test, deleted after it, so servers never share images or logs.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File images;
    protected File store;
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        images = temp.newFolder("images");
        store = temp.newFolder("store");
        // tries counts failed binds: a failure with tries at 300 rethrows, which gives 301
        // attempts and about 60 seconds of 200 ms waits.
        for (int tries = 0; server == null; tries++) {
            try {
                server = WallpaperServer.start(8089, images, store);
            } catch (java.net.BindException e) {
                // another test run on this machine holds the port for a moment
                if (tries == 300) throw e;
                Thread.sleep(200);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConstants.externalStorageDir));
        // Runs after the storage directory is set, so it empties the folder the app will actually
        // use.
        deleteDownloads();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the image loader outlives a test: drop what the last test's loads left in its caches
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        // AdManager keeps its deadline in a static field, so it carries over between tests; a
        // window of 0 ends at once, and canExit() is false until a test opens a new one.
        AdManager.startExitTimer(0);
        // SplashActivity starts the tracker before any other screen opens.
        AnalyticsUtils.initTracker(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // lets the answers in flight finish, so no cut-off picture reaches the loader's caches
        server.stop(1);
    }

    protected void makeImages(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            // The red channel is i*10 mod 255, so image 3 has red 30, and each image up to 25 has
            // its own colour.
            g.setColor(new Color(i * 10 % 255, 120, 200));
            g.fillRect(0, 0, 60, 40);
            // %02d pads to two digits, for example wall07.jpg, so the files sort in number order.
            ImageIO.write(image, "jpg", new File(images, String.format("wall%02d.jpg", i)));
        }
    }

    protected File downloads() {
        // The downloads folder the tests clear and inspect, under the mounted storage root.
        return new File(AppConstants.externalStorageDir, "Hd Backgrounds");
    }

    protected void deleteDownloads() {
        File[] files = downloads().listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
    }

    protected String log(String name) throws Exception {
        File file = new File(store, name);
        // A missing log reads as an empty string, so tests can compare text without checking that
        // the file exists first.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds, for up to 15 seconds. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idling before each check runs posted work, and the real 20 ms sleep lets network threads
        // progress between checks.
        for (int i = 0; i < 750; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    protected static void setOnline(boolean online) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState state = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Both mobile and wifi get the same state, so a check on either network type sees the same
        // answer.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, online);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, online);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Offline leaves no active network at all, not a disconnected one.
        shadowOf(manager).setActiveNetworkInfo(online ? mobile : null);
    }

    /** The device's media scanner: answers each scan with a media store uri for the file. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScannerShadow {
        /**
         * Static, so the numbers keep rising across tests and each scanned path gets a distinct
         * uri.
         */
        private static int scanned = 0;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) {
                for (String path : paths) {
                    // The callback runs at once on the caller's thread, one call for each path.
                    callback.onScanCompleted(path, Uri.parse("content://media/external/images/media/" + (++scanned)));
                }
            }
        }
    }
}
