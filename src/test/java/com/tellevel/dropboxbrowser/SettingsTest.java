/*
 * Robolectric tests of the options menu and the EditPreferences settings screen. `open` builds the
 * settings from an intent and `summary` reads a preference's summary text. `tap` finds the
 * preference's row in the root adapter and clicks it in the list, so the preference's own click
 * handling runs. One test logs in against a DropboxStandInServer, to check the quota read from the
 * server together with the summary updates, version row and share-folder reset. Another checks
 * every summary against its default when nothing is stored. `tearDown` stops the server only if a
 * test started one.
 */
package com.tellevel.dropboxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.Menu;
import android.widget.ListAdapter;

import com.tellevel.CloudTestSupport;
import com.tellevel.dropbox.service.TransStatusActivity;
import com.tellevel.standin.DropboxStandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu opens settings and transfers; the settings, and the summaries' defaults. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DropboxStandInServer server;

    @After
    public void tearDown() {
        // Only one test starts a server, so the field can be null here.
        if (server != null) {
            server.stop();
        }
        CloudTestSupport.signOut(app);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static EditPreferences open(Intent intent) {
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
        CloudTestSupport.idleMain();
        return settings;
    }

    private static String summary(EditPreferences settings, String key) {
        CharSequence s = settings.findPreference(key).getSummary();
        // A preference with no summary yields null rather than throwing.
        return s == null ? null : s.toString();
    }

    /** Taps the row of the preference in the settings list, as a user does. */
    private static void tap(EditPreferences settings, String key) {
        Preference pref = settings.findPreference(key);
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity against the preference object. A key with no visible
            // row fails the test.
            if (rows.getItem(i) == pref) {
                // The list's item click is what dispatches the preference click; a null row view
                // is passed.
                settings.getListView().performItemClick(null, i, rows.getItemId(i));
                CloudTestSupport.idleMain();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void menuOpensSettingsAndTransfers() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = shadowOf(main).getOptionsMenu();

        menu.performIdentifierAction(R.id.menu_setting, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditPreferences.class.getName(), intent.getComponent().getClassName());
        // The intent marks MainActivity as the caller under `KEY_FROM`.
        assertEquals("MainActivity", intent.getStringExtra(EditPreferences.KEY_FROM));
        assertEquals(app.getString(R.string.viewmode_list), summary(open(intent), "view_mode_cloud"));

        menu.performIdentifierAction(R.id.menu_trans, 0);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TransStatusActivity.class.getName(), intent.getComponent().getClassName());
        TransStatusActivity trans = Robolectric.buildActivity(TransStatusActivity.class, intent).setup().get();
        // The transfer status screen's pager holds two pages.
        assertEquals(2, ((ViewPager) trans.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void settingsKeepSummariesQuotaVersionShareAndCameraFolder() throws Exception {
        File cloud = tmp.newFolder("cloud");
        try (FileOutputStream out = new FileOutputStream(new File(cloud, "a.bin"))) {
            // 3000 bytes in the cloud folder give the "Used" figure that the quota summary must
            // show.
            out.write(new byte[3000]);
        }
        server = CloudTestSupport.startServer(cloud);
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // The stored camera folder "/gone/DCIM" does not exist, while the DCIM folder created
        // above does.
        prefs().edit().putString("share_folder", "Photos").putString("share_folder_id", "/Photos")
                .putString("camera_folder", "/gone/DCIM").commit();

        // Logged in from the main screen's menu, which then opens the settings.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CloudTestSupport.logIn(main);
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        final EditPreferences settings = open(shadowOf(main).getNextStartedActivity());

        // A stored camera folder that no longer exists gives way to the first one found.
        ListPreference camera = (ListPreference) settings.findPreference("camera_folder");
        // The missing stored folder is replaced by the existing DCIM path, both as the value and
        // as the summary.
        assertEquals(dcim.getPath(), camera.getValue());
        assertEquals(dcim.getPath(), summary(settings, "camera_folder"));

        // The quota is read from the server's account/info (normal = the folder's bytes).
        CloudTestSupport.waitUntil(() -> !app.getString(R.string.device_info_default)
                .equals(summary(settings, "storage_quota")), 10000);
        String quota = summary(settings, "storage_quota");
        assertTrue(quota, quota.startsWith("Total: "));
        // The summary reads "Total: …" and ends " , Used: <3000 bytes formatted> , Shared: 0 B".
        assertTrue(quota, quota.endsWith(" , Used: " + Formatter.formatFileSize(app, 3000) + " , Shared: 0 B"));

        // Each summary follows its value: a tap on a check box, a choice in a list.
        tap(settings, "view_mode_cloud");
        // A tap flips the check box from its default true, and the summary becomes the grid text.
        assertFalse(prefs().getBoolean("view_mode_cloud", true));
        assertEquals(app.getString(R.string.viewmode_grid), summary(settings, "view_mode_cloud"));
        tap(settings, "trans_mode");
        // Turning on "trans_mode" changes its summary from the background text to the interaction
        // text.
        assertEquals(app.getString(R.string.transmode_interaction), summary(settings, "trans_mode"));
        tap(settings, "cloud_sort");
        // Choosing item 3 stores the string "3" and shows `sort_titles[3]`.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        CloudTestSupport.idleMain();
        assertEquals("3", prefs().getString("cloud_sort", null));
        assertEquals(app.getResources().getStringArray(R.array.sort_titles)[3], summary(settings, "cloud_sort"));
        tap(settings, "data_usage_type");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        CloudTestSupport.idleMain();
        assertEquals(app.getResources().getStringArray(R.array.datatype_titles)[1], summary(settings, "data_usage_type"));

        // The version row shows the update notes.
        tap(settings, "package_version");
        // The version row starts UpdateNotify.
        assertEquals(UpdateNotify.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The share folder row resets it after a confirmation.
        assertEquals("Photos", summary(settings, "share_folder"));
        tap(settings, "share_folder");
        // The positive button confirms the reset, which removes both the name and the id, so the
        // summary falls back to "dropbox".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CloudTestSupport.idleMain();
        assertFalse(prefs().contains("share_folder"));
        assertFalse(prefs().contains("share_folder_id"));
        assertEquals("dropbox", summary(settings, "share_folder"));
    }

    @Test
    public void summariesShowTheCodeDefaultsWhenNothingIsStored() {
        // A null intent opens the settings without a `KEY_FROM` caller.
        EditPreferences settings = open(null);
        String[] sorts = app.getResources().getStringArray(R.array.sort_titles);
        String[][] expected = {
                {"view_mode_cloud", app.getString(R.string.viewmode_list)},
                {"view_mode_local", app.getString(R.string.viewmode_list)},
                {"cloud_sort", sorts[0]},
                {"local_sort", sorts[0]},
                {"trans_mode", app.getString(R.string.transmode_background)},
                {"overwrite_mode", app.getString(R.string.overwrite_skip)},
                {"auto_upload_camera", app.getString(R.string.auto_upload_camera_off)},
                {"data_usage_type", app.getResources().getStringArray(R.array.datatype_titles)[0]},
                {"share_folder", "dropbox"},
                {"package_version", "1.0"},
        };
        for (String[] e : expected) {
            // The key is the failure message, so a wrong default names its preference.
            assertEquals(e[0], e[1], summary(settings, e[0]));
        }
        // A value removed while the screen is open falls back to the same default.
        prefs().edit().putBoolean("trans_mode", false).putBoolean("overwrite_mode", true).commit();
        assertEquals(app.getString(R.string.overwrite_force), summary(settings, "overwrite_mode"));
        // Removing the keys brings back the same defaults as on first open.
        prefs().edit().remove("trans_mode").remove("overwrite_mode").commit();
        assertEquals(app.getString(R.string.transmode_background), summary(settings, "trans_mode"));
        assertEquals(app.getString(R.string.overwrite_skip), summary(settings, "overwrite_mode"));
    }
}
