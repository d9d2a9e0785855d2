/*
 * Drives the download and upload services end to end. Rows are queued the way a user queues them
 * from MainActivity's panes or menu, or by MonitorService and the network watcher. Each service is
 * then built and started under Robolectric, and the test waits for its worker thread to store its
 * last error code. runService seeds that code with 12345, can stop the service through its binder
 * after the first download status write, and checks at the end that the binder reports not
 * running. setUp reports Wi-Fi connected; two tests turn it off to see the services end with -98.
 */
package com.tellevel.dropbox.service;

import static com.tellevel.CloudTestSupport.read;
import static com.tellevel.CloudTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.CloudTestSupport;
import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.provider.ProviderConstants;
import com.tellevel.dropboxbrowser.MainActivity;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.utils.Util;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 8, 9 (queued), 16, 17, 19 and 20: the queue filled as a user fills it, worked by the services. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest extends CloudTestSupport {

    @Before
    public void setUp() {
        // Wi-Fi is connected by default, since the services end with -98 without it.
        wifi(true);
    }

    @Test
    public void queuedDownloadOfFilesAndFolders() throws Exception {
        write(new File(cloud, "a.txt"), "alpha");
        write(new File(cloud, "docs/sub/c.txt"), "gamma");
        MainActivity activity = startMain();
        ListView list = (ListView) activity.findViewById(R.id.cloudlistview);
        // Multi-select mode makes the clicks below check rows instead of opening them.
        activity.findViewById(R.id.btn_cloud_multi).performClick();
        click(list, 0);
        // Both root entries, a file and a folder, are checked, and the folder's nested file
        // arrives too.
        click(list, 1);
        activity.findViewById(R.id.btn_down).performClick();

        // 1 is the last error code after every row finished, and both rows end at status 1.
        assertEquals(1, runService(DownloadService.class, Util.KEY_DOWNLOAD_LAST_ERRORCODE));
        assertEquals("alpha", read(new File(local, "a.txt")));
        assertEquals("gamma", read(new File(local, "docs/sub/c.txt")));
        assertEquals("1,1", statuses(ProviderConstants.CONTENT_URI_DOWNLOAD));
    }

    @Test
    public void queuedUploadOfFilesAndFolders() throws Exception {
        write(new File(local, "x.txt"), "ex");
        write(new File(local, "pics/y.jpg"), "why");
        write(new File(local, ".cache/c.txt"), "cached");
        // The expected 2,1,1 puts the dot folder's row first, so the positions follow the phone
        // pane's order.
        uploadLocalRows(0, 1, 2);

        // The dot folder's row is skipped (2) and the service goes on to the other rows.
        assertEquals(1, runService(UploadService.class, Util.KEY_UPLOAD_LAST_ERRORCODE));
        assertEquals("ex", read(new File(cloud, "x.txt")));
        assertEquals("why", read(new File(cloud, "pics/y.jpg")));
        assertEquals("2,1,1", statuses(ProviderConstants.CONTENT_URI_UPLOAD));

        // Again, with overwrite off: files the cloud folder has (listed after others) are left
        // out, the new subfolder goes up, and no row is added for the ones left out.
        write(new File(cloud, "pics/a.txt"), "a");
        write(new File(cloud, "pics/b.txt"), "b");
        write(new File(local, "pics/y.jpg"), "why2");
        write(new File(local, "pics/sub/s.txt"), "ess");
        // Position 1 is the pics folder here, so one folder row is queued and one more status of 1
        // is expected.
        uploadLocalRows(1);
        assertEquals(1, runService(UploadService.class, Util.KEY_UPLOAD_LAST_ERRORCODE));
        assertEquals("why", read(new File(cloud, "pics/y.jpg")));
        assertEquals("ess", read(new File(cloud, "pics/sub/s.txt")));
        assertEquals("2,1,1,1", statuses(ProviderConstants.CONTENT_URI_UPLOAD));

        // Once more, with everything there already: the row ends as done, not waiting.
        uploadLocalRows(1);
        // Nothing is new, yet the row ends at 1 and the service reports 1 instead of leaving a
        // waiting row.
        assertEquals(1, runService(UploadService.class, Util.KEY_UPLOAD_LAST_ERRORCODE));
        assertEquals("2,1,1,1,1", statuses(ProviderConstants.CONTENT_URI_UPLOAD));
    }

    @Test
    public void cameraUploadFromTheMenu() throws Exception {
        File camera = new File(local, "DCIM");
        // The camera_folder preference points the menu item at a folder under the test's local
        // directory.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("camera_folder", camera.getPath()).commit();
        MainActivity activity = startMain();

        // The folder does not exist yet, so this click answers with a dialog that names the path.
        shadowOf(activity).clickMenuItem(R.id.menu_camera_upload);
        CloudTestSupport.idleMain();
        TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_targetname);
        assertTrue(msg.getText().toString().contains(camera.getPath()));

        write(new File(camera, "p1.jpg"), "photo");
        shadowOf(activity).clickMenuItem(R.id.menu_camera_upload);
        assertEquals(1, runService(UploadService.class, Util.KEY_UPLOAD_LAST_ERRORCODE));
        assertEquals("photo", read(new File(cloud, "CameraUpload/" + android.os.Build.MODEL + "/DCIM/p1.jpg")));
    }

    @Test
    public void autoCameraUploadOfANewPhoto() throws Exception {
        // The folder is made before MonitorService starts, so there is a directory to watch.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_upload_camera", true).commit();
        MainActivity activity = startMain();
        // The watcher uploads with the login made after a log-out.
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        CloudTestSupport.logIn(activity);
        // started polls until the app has recorded a start of MonitorService, and the service is
        // then built on that same intent.
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class, started(MonitorService.class));
        monitor.create().startCommand(0, 1);
        try {
            final File photo = new File(camera, "new.jpg");
            write(photo, "fresh");
            // The observer sees the new file (CREATE) by itself; the host's watcher has no
            // close-write event, so that one is handed in as the system would.
            CloudTestSupport.waitUntil(() -> {
                // The static observer is read on each poll, and the event is handed in again until
                // the upload queue has a row.
                RecursiveFileObserver observer = MonitorService.mObserver;
                observer.onEvent(FileObserver.CLOSE_WRITE, photo.getPath());
                return statuses(ProviderConstants.CONTENT_URI_UPLOAD).length() > 0;
            }, 10000);
            assertEquals(1, runService(UploadService.class, Util.KEY_UPLOAD_LAST_ERRORCODE));
            assertEquals("fresh", read(new File(cloud, "CameraUpload/" + android.os.Build.MODEL + "/DCIM/Camera/new.jpg")));
        } finally {
            // Destroying the monitor in finally keeps its file watcher from outliving a failing
            // test.
            monitor.destroy();
        }
    }

    @Test
    public void servicesStopOnWifiOnlyAndOnCancel() throws Exception {
        write(new File(cloud, "a.txt"), "alpha");
        write(new File(cloud, "b.txt"), "beta");
        queueDownload("/a.txt");
        queueDownload("/b.txt");

        wifi(false);
        // With Wi-Fi off the service ends at -98 and both rows stay waiting at 0.
        assertEquals(-98, runService(DownloadService.class, Util.KEY_DOWNLOAD_LAST_ERRORCODE, false));
        assertEquals("0,0", statuses(ProviderConstants.CONTENT_URI_DOWNLOAD));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotifyManager.NOTIFY_DOWNLOAD_ID);
        // The notification's content intent opens TransStatusActivity.
        assertEquals(TransStatusActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        TextView title = (TextView) n.contentView.apply(app, new LinearLayout(app)).findViewById(R.id.title);
        assertEquals(app.getString(R.string.notify_error_wifionly), title.getText().toString());
        assertNotEquals(0xffa0a0a0, title.getCurrentTextColor()); // the theme's title colour, found by the probe

        // The user stops the service (its binder's stop) once the first row has its result.
        wifi(true);
        // The stopper is registered on the download URI, so the first status write calls the
        // binder's stop: the first row ends at 1, the second stays at 0, and the code is -99.
        assertEquals(-99, runService(DownloadService.class, Util.KEY_DOWNLOAD_LAST_ERRORCODE, true));
        assertEquals("1,0", statuses(ProviderConstants.CONTENT_URI_DOWNLOAD));

        // The upload service's notification (nothing queued) leaves the download one opening the
        // download page.
        assertEquals(0, runService(UploadService.class, Util.KEY_UPLOAD_LAST_ERRORCODE, false));
        // The upload run with an empty queue returns 0 and posts its own notification; each
        // notification's intent carries PARM_PAGENUM for its own page.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(MyAdapter.PAGE_DOWNLOAD, shadowOf(shadowOf(nm).getNotification(NotifyManager.NOTIFY_DOWNLOAD_ID)
                .contentIntent).getSavedIntent().getIntExtra(TransStatusActivity.PARM_PAGENUM, -1));
        assertEquals(MyAdapter.PAGE_UPLOAD, shadowOf(shadowOf(nm).getNotification(NotifyManager.NOTIFY_UPLOAD_ID)
                .contentIntent).getSavedIntent().getIntExtra(TransStatusActivity.PARM_PAGENUM, -1));
    }

    @Test
    public void netWatcherRestartsTheServiceStoppedForWifi() throws Exception {
        File file = write(new File(local, "x.txt"), "ex");
        Util.addUploadList(app, Util.getTokenIndex(app, DropboxManager.getInstance()), file, "/", "x", false, 0);
        // With the download's last code at -99, the single restart expected below is the upload
        // service, which was stopped with -98.
        Util.setLastErrorCode(app, Util.KEY_DOWNLOAD_LAST_ERRORCODE, -99);
        wifi(false);
        assertEquals(-98, runService(UploadService.class, Util.KEY_UPLOAD_LAST_ERRORCODE, false));

        wifi(true);
        // The connectivity broadcast reaches the network watcher, which has started exactly one
        // service once the looper is idled.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        CloudTestSupport.idleMain();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), restart.getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
        // The recorded restart intent is reused, so the service runs as the watcher started it.
        assertEquals(1, runService(UploadService.class, Util.KEY_UPLOAD_LAST_ERRORCODE, restart, false));
        assertEquals("ex", read(new File(cloud, "x.txt")));
    }

    // ---- helpers

    private MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The last cloud folder (the root) is listed 500 ms after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Waits until the cloud pane lists as many rows as the cloud folder has entries, so clicks
        // by position land on loaded rows.
        CloudTestSupport.waitUntil(() ->
                ((ListView) activity.findViewById(R.id.cloudlistview)).getCount() == cloud.list().length, 10000);
        return activity;
    }

    /** Starts the main screen, selects these rows of the phone pane and picks upload. */
    private void uploadLocalRows(int... positions) throws Exception {
        MainActivity activity = startMain();
        ListView list = (ListView) activity.findViewById(R.id.locallistview);
        activity.findViewById(R.id.btn_local_multi).performClick();
        for (int position : positions) {
            click(list, position);
        }
        activity.findViewById(R.id.btn_upload).performClick();
    }

    private static void click(ListView list, int position) {
        // getView builds a row view to pass as the clicked view; the list's click listener gets
        // the position and the adapter's id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private void wifi(boolean on) {
        wifi(app, on);
    }

    /**
     * Package-level so TransStatusActivityTest can switch Wi-Fi too.
     */
    static void wifi(Context app, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi entry of the shadow connectivity manager changes, and that is the state
        // the -98 runs in these tests respond to.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void queueDownload(String path) {
        DropboxItemInfo item = new DropboxItemInfo();
        item.id = path;
        item.title = new File(path).getName();
        item.type = Util.FILE_TYPE_FILE;
        // The size is taken from the cloud copy, so the row records the real file length.
        item.size = new File(cloud, path).length();
        Util.addDownloadList(app, Util.getTokenIndex(app, DropboxManager.getInstance()), item, local.getPath(), false);
    }

    /** The intent that started the service of this class (waits for the task that starts it). */
    private Intent started(Class<? extends Service> cls) throws Exception {
        final Intent[] found = new Intent[1];
        CloudTestSupport.waitUntil(() -> {
            Intent i;
            // Started intents are used up as they are polled, and those of other classes are
            // dropped, so a later call cannot see them.
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                if (cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    private int runService(Class<? extends Service> cls, String key) throws Exception {
        // This form waits for the app itself to start cls and uses that intent.
        return runService(cls, key, started(cls), false);
    }

    private int runService(Class<? extends Service> cls, String key, boolean stopAfterFirstRow) throws Exception {
        // A new intent, for runs the test starts itself when nothing has started the service.
        return runService(cls, key, new Intent(app, cls), stopAfterFirstRow);
    }

    /** Runs the service on its intent until its thread stores the last error code; returns it. */
    private int runService(Class<? extends Service> cls, String key, Intent intent, boolean stopAfterFirstRow) throws Exception {
        // 12345 means no result yet; the wait below ends when the worker thread stores its own
        // code.
        Util.setLastErrorCode(app, key, 12345);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        // The binder is wrapped through the AIDL stub so that stop and isRunning are called as a
        // client would call them.
        final IServiceInterface binder = IServiceInterface.Stub.asInterface(controller.get().onBind(intent));
        ContentObserver stopper = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    binder.stop();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Only the download URI is watched, so the stopper fires on download status writes alone.
        if (stopAfterFirstRow) {
            // No handler: the service's own thread is told of its status write, at once.
            app.getContentResolver().registerContentObserver(ProviderConstants.CONTENT_URI_DOWNLOAD, true, stopper);
        }
        try {
            controller.startCommand(0, 1);
            CloudTestSupport.waitUntil(() -> Util.getLastErrorCode(app, key) != 12345, 20000);
        } finally {
            // Removed even when the wait times out, so a stopper cannot fire during a later run in
            // the same test.
            app.getContentResolver().unregisterContentObserver(stopper);
        }
        // isRunning at 0 confirms that the service thread has finished once its code is stored.
        assertEquals(0, binder.isRunning());
        return Util.getLastErrorCode(app, key);
    }

    private String statuses(Uri uri) {
        StringBuilder sb = new StringBuilder();
        Cursor c = app.getContentResolver().query(uri, new String[] { "status" }, null, null, "_id");
        // A null cursor would mean the provider gave no result for this URI.
        assertNotNull(c);
        while (c.moveToNext()) {
            sb.append(sb.length() > 0 ? "," : "").append(c.getInt(0));
        }
        c.close();
        return sb.toString();
    }

}
