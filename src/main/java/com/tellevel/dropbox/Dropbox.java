/*
 * Keeps one process-wide OAuth2 login and runs its life cycle. authorize shows the sign-in page in
 * a dialog whose SignInClient catches the redirect, checks the random state and stores the tokens
 * in the shared Session. requestRefreshToken swaps the refresh token for a new access token, and
 * logout revokes the access token and empties the session. addSingHeader signs requests with
 * whatever access token the session holds at that moment. Nothing here saves the tokens;
 * setAccessTokenPair and setUid put stored values back.
 */
package com.tellevel.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Dropbox session: the OAuth2 tokens and uid, the header that signs each request, the sign-in
 * dialog (a WebView on the sign-in page that catches the redirect back to the app), the token
 * refresh and the token revoke on logout. The hosts follow the "dropbox.server" setting, as
 * DropboxUtil.buildURL does.
 */
public class Dropbox {

    private static final String TAG = Dropbox.class.getSimpleName();

    private static final String APP_KEY = "dropboxbrowser";
    /** Where the sign-in page sends the browser back to; the WebView catches it, nothing loads it. */
    private static final String REDIRECT_URI = "db-dropboxbrowser://2/token";

    private static final String AUTH_HOST = "www.dropbox.com";
    private static final String API_HOST = "api.dropbox.com";
    private static final int TIMEOUT_MS = 30000;

    /** Errors of the sign-in redirect, reported through onSkyDriveError. */
    private static final int ERROR_SIGN_IN = -1;

    /**
     * At most one of these is called per authorize call, guarded by SignInClient.finish(); they
     * come from WebViewClient and dialog callbacks, which run on the UI thread.
     */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();

        void onError(DropboxError e);

        /**
         * Gets the error redirect, and also a redirect without a token or with a wrong state,
         * always with code ERROR_SIGN_IN and the server's description or a fixed text.
         */
        void onSkyDriveError(DropboxError e);
    }

    /** The stored login. */
    public static class Session {
        private String mAccessToken;
        private String mRefreshToken;
        private String mUid;

        /** True while an access token is held. */
        public boolean isLinked() {
            return mAccessToken != null && mAccessToken.length() > 0;
        }
    }

    /** The login of the whole process: every DropboxManager signs with the keys it holds. */
    private static final Session PROCESS_SESSION = new Session();

    /**
     * Points at the one PROCESS_SESSION, so tokens set through any Dropbox object are seen by all
     * of them.
     */
    public final Session mSession = PROCESS_SESSION;

    /**
     * A null request or an unlinked session leaves the request untouched; otherwise setHeader
     * replaces any Authorization header already set.
     */
    public void addSingHeader(HttpRequestBase request) {
        if (request != null && mSession.isLinked()) {
            request.setHeader("Authorization", "Bearer " + mSession.mAccessToken);
        }
    }

    public boolean isSessionValid() {
        return mSession.isLinked();
    }

    public String getAccessToken() {
        return mSession.mAccessToken;
    }

    public String getRefreshToken() {
        return mSession.mRefreshToken;
    }

    public String getUid() {
        return mSession.mUid;
    }

    public void setAccessTokenPair(String accessToken, String refreshToken) {
        mSession.mAccessToken = accessToken;
        mSession.mRefreshToken = refreshToken;
    }

    public void setUid(String uid) {
        mSession.mUid = uid;
    }

    /**
     * Shows the sign-in page in a dialog. On the redirect back to the app the tokens are stored in
     * the session and onComplete gets the redirect's values (access_token, refresh_token, uid,
     * ...); an error redirect goes to onSkyDriveError, a page that cannot load to onError, and
     * cancelling the dialog to onCancel.
     */
    public void authorize(Activity activity, final DialogListener listener) {
        // 64 random bits in hex; handleRedirect accepts the redirect only if it carries this exact
        // value back, so a redirect not started by this dialog cannot store tokens.
        final String state = new BigInteger(64, new SecureRandom()).toString(16);
        String url = DropboxUtil.buildURL(AUTH_HOST, 1, "oauth2/authorize", new String[] {
                "response_type", "token", "client_id", APP_KEY, "redirect_uri", REDIRECT_URI, "state", state });

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // One client per sign-in: its flag is shared by the redirect hooks, the error hook and the
        // cancel listener below, so only the first of them reports.
        final SignInClient client = new SignInClient(dialog, listener, state);
        webView.setWebViewClient(client);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // finish() is false once a redirect or a load error has reported, so onCancel
                // never follows onComplete, onError or onSkyDriveError.
                if (client.finish()) {
                    listener.onCancel();
                }
            }
        });
        dialog.show();
        webView.loadUrl(url);
    }

    /**
     * Fetches a new access token with the stored refresh token. On success the session holds it
     * and true is returned. Runs on the caller's thread.
     */
    public boolean requestRefreshToken(Bundle params) {
        String refreshToken = mSession.mRefreshToken;
        if (refreshToken == null) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(DropboxUtil.buildURL(API_HOST, 1, "oauth2/token", null));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Each value is URL-encoded, so a '+', '&' or '=' inside the token cannot break up the
            // form body.
            byte[] body = ("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                    + "&client_id=" + URLEncoder.encode(APP_KEY, "UTF-8")).getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            JSONObject reply = new JSONObject(DropboxUtil.read(conn.getInputStream()));
            // With a null fallback, a reply lacking access_token counts as failure instead of
            // storing an empty token.
            String accessToken = reply.optString("access_token", null);
            if (accessToken == null) {
                return false;
            }
            mSession.mAccessToken = accessToken;
            // A reply without a new refresh token keeps the old one, and the uid is replaced only
            // when the reply has one.
            mSession.mRefreshToken = reply.optString("refresh_token", refreshToken);
            if (reply.has("uid")) {
                mSession.mUid = reply.optString("uid");
            }
            return true;
        } catch (IOException e) {
            // Network and JSON errors are only logged; the caller gets false, and finally still
            // disconnects.
            Log.d(TAG, "refresh failed: " + e.getMessage());
        } catch (JSONException e) {
            Log.d(TAG, "refresh failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Revokes the access token at the server and clears the session. The session is cleared even
     * when the revoke throws. The request runs on a worker thread (joined here), since the menu
     * calls this on the main thread.
     */
    public void logout(Context context) throws MalformedURLException, IOException {
        final String accessToken = mSession.mAccessToken;
        try {
            // The return still runs finally, so a session without an access token also loses its
            // refresh token and uid.
            if (accessToken == null) {
                return;
            }
            final URL url = new URL(DropboxUtil.buildURL(API_HOST, 1, "disable_access_token", null));
            // The one-element array lets the worker hand its IOException back; join() below orders
            // the worker's write before the read here.
            final IOException[] failure = new IOException[1];
            // join() waits for the worker, so the method returns only after revoke has finished or
            // failed, each network phase bounded by TIMEOUT_MS.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        revoke(url, accessToken);
                    } catch (IOException e) {
                        failure[0] = e;
                    }
                }
            }, "dropbox-logout");
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // The interrupt flag is set again before reporting so callers can still see it;
                // the worker is not stopped, and finally still clears the session.
                Thread.currentThread().interrupt();
                throw new IOException("logout interrupted");
            }
            // Rethrows the worker's failure on the caller's thread, e.g. the IOException for an
            // HTTP 500 from revoke.
            if (failure[0] != null) {
                throw failure[0];
            }
        } finally {
            mSession.mAccessToken = null;
            mSession.mRefreshToken = null;
            mSession.mUid = null;
        }
    }

    /**
     * Sends an empty POST signed with the token; 200 and 401 count as revoked, any other status
     * throws IOException.
     */
    private static void revoke(URL url, String accessToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            // Fixed length 0 plus closing the output stream sends the POST with Content-Length 0
            // and no body.
            conn.setFixedLengthStreamingMode(0);
            conn.getOutputStream().close();
            int status = conn.getResponseCode();
            // Statuses from 400 up carry their body on the error stream, which may be null; the
            // body is read either way before disconnect.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                DropboxUtil.read(in);
            }
            // 401: the server no longer knows the token, so it is revoked already.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new IOException("disable_access_token: HTTP " + status);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Watches the sign-in WebView for the redirect back to the app. */
    private class SignInClient extends WebViewClient {
        private final Dialog mDialog;
        private final DialogListener mListener;
        private final String mState;
        private boolean mDone;

        SignInClient(Dialog dialog, DialogListener listener, String state) {
            mDialog = dialog;
            mListener = listener;
            mState = state;
        }

        /** Marks the sign-in as over; true only for the first caller. */
        boolean finish() {
            if (mDone) {
                return false;
            }
            mDone = true;
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isRedirect(url)) {
                handleRedirect(url);
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * Catches the redirect when it starts loading without having passed
         * shouldOverrideUrlLoading; stopLoading halts it, and finish() keeps it from being handled
         * twice.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isRedirect(url)) {
                view.stopLoading();
                handleRedirect(url);
                return;
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Loading the redirect URL itself is bound to fail and is left to the redirect hooks;
            // any other load error ends the sign-in with onError, unless it has already ended.
            if (isRedirect(failingUrl) || !finish()) {
                return;
            }
            dismiss();
            mListener.onError(new DropboxError(errorCode, description));
        }

        private boolean isRedirect(String url) {
            // Prefix match, so the redirect's query or fragment may follow, e.g. REDIRECT_URI +
            // "#access_token=t1&state=...".
            return url != null && url.startsWith(REDIRECT_URI);
        }

        private void handleRedirect(String url) {
            if (!finish()) {
                return;
            }
            dismiss();

            Bundle values = parseRedirect(url);
            String error = values.getString("error");
            if (error != null) {
                String description = values.getString("error_description");
                // E.g. "#error=access_denied&error_description=..." gives onSkyDriveError with
                // that description, or with "access_denied" when no description is present.
                mListener.onSkyDriveError(new DropboxError(ERROR_SIGN_IN, description != null ? description : error));
                return;
            }
            String accessToken = values.getString("access_token");
            // A missing or different state (equals(null) is false) is refused like a missing
            // token, without touching the session.
            if (accessToken == null || !mState.equals(values.getString("state"))) {
                mListener.onSkyDriveError(new DropboxError(ERROR_SIGN_IN, "Sign-in failed"));
                return;
            }
            mSession.mAccessToken = accessToken;
            // refresh_token and uid are null when the redirect lacks them, and they replace
            // whatever the session held.
            mSession.mRefreshToken = values.getString("refresh_token");
            mSession.mUid = values.getString("uid");
            mListener.onComplete(values);
        }

        private void dismiss() {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                Log.d(TAG, "dismiss: " + e.getMessage());
            }
        }
    }

    /** The key=value pairs of the redirect's fragment and query. */
    private static Bundle parseRedirect(String url) {
        // Query pairs go in before fragment pairs, so for a key in both the fragment's value wins:
        // "...token?state=a#access_token=t1&state=b" gives access_token t1 and state b.
        Bundle values = new Bundle();
        Uri uri = Uri.parse(url);
        addPairs(values, uri.getEncodedQuery());
        addPairs(values, uri.getEncodedFragment());
        return values;
    }

    private static void addPairs(Bundle values, String pairs) {
        if (pairs == null) {
            return;
        }
        // Splits on '&' and then on the first '='; empty pairs are skipped, a pair without '='
        // gets an empty value, and "a=b=c" gives key a with value "b=c".
        for (String pair : pairs.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder also turns '+' into a space; a bad escape such as "%zz" throws
                // IllegalArgumentException, and the pair is then stored undecoded.
                values.putString(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                values.putString(key, value);
            } catch (IllegalArgumentException e) {
                values.putString(key, value);
            }
        }
    }
}
