package com.tellevel.dropboxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.tellevel.CloudTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The update notes shown at start, and EditPreferences.ShowUpdate's version rule. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotesTest {

    private static Intent startAndTakeStarted() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // InitDelayed runs 500 ms after the start and calls ShowUpdate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop().destroy();
        return started;
    }

    @Test
    public void firstStartShowsTheNotesOnceAndAcceptCloses() throws Exception {
        Intent started = startAndTakeStarted();
        assertEquals(UpdateNotify.class.getName(), started.getComponent().getClassName());

        UpdateNotify notes = Robolectric.buildActivity(UpdateNotify.class, started).setup().get();
        final WebView web = (WebView) notes.findViewById(R.id.webViewEula);
        CloudTestSupport.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("text/html", page.mimeType);
        assertTrue(page.data, page.data.contains("What is new"));

        notes.findViewById(R.id.btn_accept).performClick();
        assertTrue(notes.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());

        // The same version started again shows no notes.
        assertNull(startAndTakeStarted());
    }

    @Test
    public void showUpdateShowsOnlyForANewerInstalledVersionOrWhenForced() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        SharedPreferences ver = activity.getSharedPreferences("VER", Activity.MODE_PRIVATE);

        // stored, forced -> shown?, stored afterwards
        Object[][] cases = {
                {installed - 1, false, true, installed},
                {installed, false, false, installed},
                {installed + 5, false, false, installed},
                {installed - 1, true, true, installed - 1},
        };
        for (Object[] c : cases) {
            ver.edit().putInt("version", (Integer) c[0]).commit();
            EditPreferences.ShowUpdate(activity, (Boolean) c[1]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            String what = "stored " + c[0] + " forced " + c[1];
            assertEquals(what, c[2], started != null
                    && UpdateNotify.class.getName().equals(started.getComponent().getClassName()));
            assertEquals(what, c[3], ver.getInt("version", -1));
        }

        // Not an Activity: nothing is shown and nothing is thrown.
        EditPreferences.ShowUpdate(RuntimeEnvironment.getApplication(), true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
