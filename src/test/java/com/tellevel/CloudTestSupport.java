package com.tellevel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.standin.DropboxStandInServer;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Test support: starts the stand-in server and points the app at it, signs the app in or out,
 * and runs the main looper until a condition holds.
 */
public final class CloudTestSupport {

    private CloudTestSupport() {
    }

    public static DropboxStandInServer startServer(File root) throws Exception {
        root.mkdirs();
        DropboxStandInServer server = new DropboxStandInServer(root, 0);
        server.start();
        System.setProperty("dropbox.server", server.getBaseUrl());
        return server;
    }

    public static void signIn(Context context, DropboxStandInServer server) {
        String[] token = server.issueToken();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("account_prefs_token", token[0])
                .putString("account_prefs_refreshtoken", token[1])
                .putString("ACCOUNT_PREFS_UID", token[2])
                .commit();
        DropboxManager.getInstance().setAuthKeys(token[0], token[2], token[1]);
        DropboxManager.getInstance().setProcessCancel(false);
    }

    public static void signOut(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("account_prefs_token")
                .remove("account_prefs_refreshtoken")
                .remove("ACCOUNT_PREFS_UID")
                .commit();
        DropboxManager.getInstance().setAuthKeys(null, null, null);
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idleMain();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }
}
