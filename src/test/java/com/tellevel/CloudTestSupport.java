package com.tellevel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.standin.DropboxStandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    public static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The view under v (v itself included) that is a TextView showing this text, or null. */
    public static View findText(View v, String text) {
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
