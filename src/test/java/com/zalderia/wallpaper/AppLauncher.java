/*
 * Boots the app under Robolectric against a wallpaper server on port 8089, or against one already
 * listening there. It resolves the launcher activity from the package manager's launch intent
 * rather than naming a class, runs the main looper for two seconds, and prints what shows. The
 * output covers the application class, the screen with its action bar state, an indented tree of
 * visible views, and the files in the server's store folder.
 */
package com.zalderia.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderia.wallpaper.server.WallpaperServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.time.Duration;

/**
 * Starts the app as Android does (MyApplication, then the manifest's launcher activity) against
 * the wallpaper server stand-in on this machine, and prints what the first screen shows. Run by
 * the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The images and store system properties choose the folders; the defaults are relative to
        // the working directory.
        File images = new File(System.getProperty("images", "wallpapers"));
        File store = new File(System.getProperty("store", "target/server-store"));
        try {
            // BindException means another process holds the port, and that server's store folder
            // may differ from the one listed at the end.
            WallpaperServer.start(8089, images, store);
        } catch (BindException e) {
            System.out.println("Using the wallpaper server already listening on port 8089");
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Two seconds of looper time lets posted and delayed startup work run before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + (activity.getActionBar() != null && activity.getActionBar().isShowing() ? " (action bar shown)" : " (no action bar)"));
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        // The server works on its own threads, which the looper does not drive, so a real pause
        // lets its writes land before the store is listed.
        Thread.sleep(1000);
        // list() returns null when the folder does not exist, which prints an empty list.
        System.out.println("Server store " + store.getAbsolutePath() + ": " + String.join(", ", store.list() == null ? new String[0] : store.list()));
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view with id txt_page prints as " #txt_page"; views with no id print no suffix.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
