/*
 * Shared setup and helpers for Robolectric tests of the cloud app. Before each test it makes
 * temporary cloud and local folders, serves the cloud folder with DropboxStandInServer, signs the
 * app in with a token that server issues and stores the local folder as the last path; after each
 * test it stops the server. Static helpers drive the main looper, walk view trees and read or
 * write text files, and logIn plays the sign-in page's redirect by hand. The order matters: the
 * server and its system property must exist before anything signs in.
 */
package com.tellevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.standin.DropboxStandInServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: starts the stand-in server and points the app at it, signs the app in or out,
 * and runs the main looper until a condition holds. A test class that extends it gets a cloud
 * folder served by the stand-in, a local folder that the phone pane opens, and a signed-in app.
 */
public abstract class CloudTestSupport {

    /**
     * JUnit deletes these folders after every test, so each test starts with empty cloud and local
     * trees.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected DropboxStandInServer server;
    protected File cloud;
    protected File local;

    @Before
    public void startCloud() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // cloud is the folder the server serves; files written into it are the account's content
        // as the app sees it.
        cloud = tmp.newFolder("cloud");
        local = tmp.newFolder("local");
        // Started before signIn so that the token is issued by this server and the dropbox.server
        // property is already set.
        server = startServer(cloud);
        signIn(app, server);
        // lastpath is the key under which the local folder is stored for the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastpath", local.getPath()).commit();
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    public static DropboxStandInServer startServer(File root) throws Exception {
        root.mkdirs();
        // Port 0 here, while StartApp passes a chosen port; the URL actually in use is read back
        // with getBaseUrl.
        DropboxStandInServer server = new DropboxStandInServer(root, 0);
        server.start();
        // This property is what points the app at the server; a later startServer in the same JVM
        // replaces it.
        System.setProperty("dropbox.server", server.getBaseUrl());
        return server;
    }

    /**
     * Stores a new login of the server as the log-in stores it, after the app's own log-out; the
     * app then picks it up as a new process does on its first request.
     */
    public static void signIn(Context context, DropboxStandInServer server) {
        signOut(context);
        // The array holds the access token, refresh token and user id, in the order the keys below
        // take them.
        String[] token = server.issueToken();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("account_prefs_token", token[0])
                .putString("account_prefs_refreshtoken", token[1])
                .putString("ACCOUNT_PREFS_UID", token[2])
                .commit();
        // The result is ignored; the call makes the process load the keys just stored.
        new DropboxManager().isSessionValid(context);
    }

    /** The app's own log-out: the process's login and the stored keys are gone. */
    public static void signOut(Context context) {
        new DropboxManager().logout(context);
    }

    /** Picks the log-in menu item and plays the browser for the sign-in page, as the host's WebView would. */
    public static void logIn(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_login);
        idleMain();
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The last URL the WebView was told to load is requested directly with redirects off, so
        // the Location header of the server's reply can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String location = page.getHeaderField("Location");
        page.disconnect();
        // Handing that location to the app's WebViewClient, as a real WebView would on the
        // redirect, lets the app's own client finish the log-in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        idleMain();
    }

    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first; the first WebView found wins.
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // Wall-clock time, so background threads get real time to work while the looper is idled
        // every 20 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idleMain();
            if (condition.call()) {
                return;
            }
            // Tested after the condition, so a condition that becomes true on the last pass still
            // succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    public static File write(File file, String text) throws Exception {
        // Missing parent folders are made, and the text is written as UTF-8, replacing any
        // existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The view under v (v itself included) that is a TextView showing this text, or null. */
    public static View findText(View v, String text) {
        // The whole text must match exactly, case included.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
