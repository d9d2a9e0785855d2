/*
 * Drives MainActivity's log-in and log-out menu items under Robolectric and checks the stored
 * session against the server's account/info endpoint. setUp writes one file into the cloud folder
 * and signs out, so each test starts signed out with exactly one root entry to list. Each test
 * opens the screen through startMain, which idles the main looper past the delayed listing.
 * signInPage checks that the dialog's WebView is on the authorize URL. follow fetches a page
 * without redirects to get the Location the app must handle, and status reports the server's code
 * for a token.
 */
package com.tellevel.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.CloudTestSupport;
import com.tellevel.dropboxbrowser.MainActivity;
import com.tellevel.dropboxbrowser.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 (log in) and 3 (log out) from MainActivity's menu, and the session's refresh. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends CloudTestSupport {

    /**
     * Default shared preferences of the app, where the session keys account_prefs_token,
     * account_prefs_refreshtoken and ACCOUNT_PREFS_UID are read back.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // One file in the cloud root means a listed root shows exactly one row, so the tests wait
        // for a count of 1 as the sign that a listing with a valid token has run.
        Files.write(new File(cloud, "hello.txt").toPath(), new byte[] { 1, 2, 3 });
        // Signing out before each test keeps an earlier session from listing the root;
        // logInThroughTheSignInDialog first asserts that the list is empty.
        CloudTestSupport.signOut(app);
    }

    @Test
    public void logInThroughTheSignInDialog() throws Exception {
        MainActivity activity = startMain();
        assertEquals(0, cloudList(activity).getCount());

        shadowOf(activity).clickMenuItem(R.id.menu_login);
        WebView web = signInPage();
        Dialog signIn = ShadowDialog.getLatestDialog();
        // The test plays the browser: the stand-in's page redirects back to the app with the tokens.
        String location = follow(shadowOf(web).getLastLoadedUrl());
        // Handing the redirect Location to the WebView's client, as a browser would, is what makes
        // the app store the tokens; true means the client took the URL instead of letting the view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));

        String token = prefs.getString("account_prefs_token", null);
        assertNotNull(prefs.getString("account_prefs_refreshtoken", null));
        // The stored access token must be one the server accepts: account/info answers 200.
        assertEquals(200, status(token));
        // Listing runs off the main thread, so the test polls for up to 10000 ms for the one root
        // row.
        CloudTestSupport.waitUntil(() -> cloudList(activity).getCount() == 1, 10000);
        assertEquals("/", pathLabel(activity));
        assertFalse(signIn.isShowing());
    }

    @Test
    public void signInErrorOrCancelLeavesTheAppSignedOut() throws Exception {
        MainActivity activity = startMain();

        shadowOf(activity).clickMenuItem(R.id.menu_login);
        WebView web = signInPage();
        // Rewriting response_type makes the server redirect with an error instead of tokens; the
        // alert below carries the server's message through to the app.
        String location = follow(shadowOf(web).getLastLoadedUrl().replace("response_type=token", "response_type=code"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        // The alert is shown through the main looper, so the looper is idled before the dialog is
        // read.
        CloudTestSupport.idleMain();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("only response_type=token is served", shadowOf(alert).getMessage().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_login);
        Dialog signIn = ShadowDialog.getLatestDialog();
        // Cancelling the second sign-in dialog is the other way out; neither way may store a token
        // or move the path label off not_login.
        signIn.cancel();
        CloudTestSupport.idleMain();
        assertFalse(signIn.isShowing());
        assertNull(prefs.getString("account_prefs_token", null));
        assertEquals(app.getString(R.string.not_login), pathLabel(activity));
    }

    @Test
    public void logOutRevokesTheTokenAndForgetsTheKeys() throws Exception {
        // Signing in through the support helper before the activity starts makes the app list the
        // root on start with the stored keys; the token is kept to check its revocation later.
        CloudTestSupport.signIn(app, server);
        String token = prefs.getString("account_prefs_token", null);
        MainActivity activity = startMain();
        CloudTestSupport.waitUntil(() -> cloudList(activity).getCount() == 1, 10000);

        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        CloudTestSupport.waitUntil(() -> app.getString(R.string.not_login).equals(pathLabel(activity)), 10000);
        assertEquals(0, cloudList(activity).getCount());
        // The old token now gets 401, so log-out revoked it on the server and did not only forget
        // it locally.
        assertEquals(401, status(token));
        assertFalse(prefs.contains("account_prefs_token"));
        assertFalse(prefs.contains("account_prefs_refreshtoken"));
        assertFalse(prefs.contains("ACCOUNT_PREFS_UID"));

        // A new log-in lists the root again with its own token.
        CloudTestSupport.logIn(activity);
        // After the fresh log-in the root lists again and the newly stored token is accepted, so
        // log-out left nothing that blocks a later session.
        CloudTestSupport.waitUntil(() -> cloudList(activity).getCount() == 1, 10000);
        assertEquals(200, status(prefs.getString("account_prefs_token", null)));
    }

    @Test
    public void aStoredRefreshTokenGetsANewAccessToken() throws Exception {
        // Only a refresh token is stored, taken from the second element of issueToken; listing the
        // root can then succeed only if the app exchanges it for a new access token on start.
        prefs.edit().putString("account_prefs_refreshtoken", server.issueToken()[1]).commit();

        MainActivity activity = startMain();
        CloudTestSupport.waitUntil(() -> cloudList(activity).getCount() == 1, 10000);
        assertEquals(200, status(prefs.getString("account_prefs_token", null)));
    }

    // ---- helpers

    private static MainActivity startMain() {
        // setup runs create, start and resume; the 600 ms idle that follows runs the delayed
        // listing, and a shorter idle would leave the list empty.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The last cloud folder is listed 500 ms after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    private static ListView cloudList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.cloudlistview);
    }

    private static String pathLabel(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_position_cp)).getText().toString();
    }

    private WebView signInPage() {
        CloudTestSupport.idleMain();
        // The sign-in page is the WebView inside the latest dialog's window; the URL check ties it
        // to the server's authorize endpoint, so follow requests the right page.
        WebView web = CloudTestSupport.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.getBaseUrl() + "/1/oauth2/authorize?"));
        return web;
    }

    /** GETs the page without following its redirect; returns the Location. */
    private static String follow(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Without this, the connection would follow the 302 itself and the Location header the app
        // must see would be lost.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** The server's status for account/info with this token. */
    private int status(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/1/account/info").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // getResponseCode returns 401 as a plain code without throwing, so callers can compare
        // codes directly.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }
}
