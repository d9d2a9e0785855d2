/*
 * Runs the app by hand under Robolectric against a local DropboxStandInServer; it makes no
 * assertions. It starts the server on the folder and port given as system properties, launches
 * MainActivity, optionally signs in through CloudTestSupport.logIn, lets background work settle
 * with run, prints both panes' position text and rows to standard output, then stops the server.
 */
package com.tellevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropboxbrowser.MainActivity;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.standin.DropboxStandInServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): starts the stand-in server on -Dstart.folder and -Dstart.port,
 * points the app at it, launches MainActivity under Robolectric and prints what the screen shows.
 * With -Dstart.signin=true it picks the log-in menu item and plays the browser for the sign-in
 * page, as the host's WebView would. All else is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Defaults are target/cloud, relative to the working directory, and port 8080; the folder
        // is created if missing.
        File folder = new File(System.getProperty("start.folder", "target/cloud"));
        folder.mkdirs();
        DropboxStandInServer server = new DropboxStandInServer(folder, Integer.getInteger("start.port", 8080));
        server.start();
        // Set before MainActivity is built, so its first requests go to this server.
        System.setProperty("dropbox.server", server.getBaseUrl());
        System.out.println("stand-in server at " + server.getBaseUrl() + " on " + folder.getAbsolutePath());

        // setup() takes the activity through its start-up lifecycle before any rows are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(Duration.ofSeconds(1));
        if (Boolean.getBoolean("start.signin")) {
            CloudTestSupport.logIn(activity);
            run(Duration.ofSeconds(1));
        }

        System.out.println("cloud: " + text(activity, R.id.text_position_cp));
        printRows(activity, R.id.cloudlistview, R.id.cloudgrid);
        System.out.println("local: " + text(activity, R.id.text_position_lp));
        printRows(activity, R.id.locallistview, R.id.localgrid);
        server.stop();
    }

    /** Lets the main looper and the app's background work run for a while. */
    private static void run(Duration time) throws InterruptedException {
        // The 3-second limit is wall-clock time and counts from before idleFor.
        long end = System.currentTimeMillis() + 3000;
        // Runs the main-thread work due within the given span first.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        while (System.currentTimeMillis() < end) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idle();
            // Stops as soon as no dialog is showing; while one stays up, the looper is idled every
            // 20 ms for at most about 3 seconds.
            if (dialog == null || !dialog.isShowing()) {
                break;
            }
            Thread.sleep(20);
        }
    }

    private static String text(MainActivity activity, int id) {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static void printRows(MainActivity activity, int listId, int gridId) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(listId);
        // The grid is used when the list has no adapter or is hidden, so whichever view mode is on
        // gets printed.
        if (view.getAdapter() == null || view.getVisibility() != View.VISIBLE) {
            view = (AdapterView<?>) activity.findViewById(gridId);
        }
        if (view.getAdapter() == null) {
            return;
        }
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof DropboxItemInfo) {
                DropboxItemInfo info = (DropboxItemInfo) item;
                // Folders end in a slash; files show their size in bytes.
                System.out.println("  " + info.title + (info.isDirectory() ? "/" : "  " + info.size + " bytes"));
            } else if (item instanceof File) {
                File file = (File) item;
                System.out.println("  " + file.getName() + (file.isDirectory() ? "/" : "  " + file.length() + " bytes"));
            }
        }
    }
}
