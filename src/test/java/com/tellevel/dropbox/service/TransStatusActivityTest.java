/*
 * Runs one long scenario on TransStatusActivity, the screen with a download page and an upload
 * page over the transfer queues. A real DownloadService thread is frozen inside its first row's
 * status write by a content observer, so the screen can be checked while that service still runs.
 * The test then stops the service from the screen, releases the thread, and uses the buttons that
 * delete selected, old and all rows. Helpers read a list row by joining its text views and read a
 * queue's statuses in _id order.
 */
package com.tellevel.dropbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.CloudTestSupport;
import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.provider.ProviderConstants;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The transfer screen's two pages, play/stop, delete selected, all and old rows. */
@RunWith(RobolectricTestRunner.class)
public class TransStatusActivityTest extends CloudTestSupport {

    @Test
    public void transferScreen() throws Exception {
        CloudTestSupport.write(new File(cloud, "big.bin"), "data");
        // The phone already has big.bin and the row is queued with overwrite off, so the service's
        // first row ends as skipped instead of downloading.
        CloudTestSupport.write(new File(local, "big.bin"), "old");
        // Wi-Fi is reported connected so the service does not end at once with -98, as
        // TransferJobsTest shows it does when Wi-Fi is off.
        TransferJobsTest.wifi(app, true);
        int token = Util.getTokenIndex(app, DropboxManager.getInstance());

        // A download service is at work on the first row, held at the write of its result: the
        // phone has the file and overwrite is off, so the row is skipped (2).
        queue(token, "big.bin");
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch hold = new CountDownLatch(1);
        // With no handler, onChange runs on the writing thread; only writes from a DownloadThread
        // thread are held, blocking it until hold is released, while reached tells the test it got
        // there.
        ContentObserver holder = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // Writes from the test thread, such as the queue calls below, pass straight
                // through.
                if (Thread.currentThread().getName().startsWith("DownloadThread")) {
                    reached.countDown();
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        app.getContentResolver().registerContentObserver(ProviderConstants.CONTENT_URI_DOWNLOAD, true, holder);
        Intent intent = new Intent(app, DownloadService.class);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create();
        // Binding to DownloadService hands back this started instance's binder, so the screen's
        // stop button reaches the service that is held.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(intent));
        // 12345 is a marker: the wait after the stop watches for the service thread to overwrite
        // it with -99.
        Util.setLastErrorCode(app, Util.KEY_DOWNLOAD_LAST_ERRORCODE, 12345);
        service.startCommand(0, 1);
        // From here the service thread is parked in the observer, with its notification already
        // posted.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotifyManager.NOTIFY_DOWNLOAD_ID);
        TextView left = (TextView) n.contentView.apply(app, new LinearLayout(app)).findViewById(R.id.downloadspeed);
        // The notification's remote view is inflated into a throwaway layout to read its text; one
        // row is queued, hence one item left.
        assertEquals("1 item(s) left", left.getText().toString());
        // Rows 2 and 3 are queued while the service is held and are given final statuses by hand,
        // 1 and -99, so the page shows one row of each kind.
        queue(token, "done.txt");
        queue(token, "cancelled.txt");
        Util.updateDownloadStatus(app, 2, 1);
        Util.updateDownloadStatus(app, 3, -99);
        Util.addUploadList(app, token, new File(local, "up1.txt"), "/", "root", false, 0);
        // The second upload is added at status 1, while the first stays waiting at 0.
        Util.addUploadList(app, token, new File(local, "up2.txt"), "/", "root", false, 1);

        TransStatusActivity activity = Robolectric.buildActivity(TransStatusActivity.class).setup().get();
        CloudTestSupport.idleMain();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        MyAdapter pages = (MyAdapter) pager.getAdapter();
        ListView downloads = ((ListFragment) pages.getItem(MyAdapter.PAGE_DOWNLOAD)).getListView();
        assertEquals(3, downloads.getCount());
        // Each row reads as the name and then the status text, so the three statuses map to the
        // skipped, completed and cancelled strings.
        assertEquals("big.bin " + app.getString(R.string.overwrite_skip), row(downloads, 0));
        assertEquals("done.txt " + app.getString(R.string.notify_download_completed), row(downloads, 1));
        assertEquals("cancelled.txt " + app.getString(R.string.msg_cancelled_download), row(downloads, 2));

        // Delete all, cancelled: no row goes and the running service is not stopped.
        activity.findViewById(R.id.btn_deleteitemall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        CloudTestSupport.idleMain();
        // No stopService is recorded, so cancelling the dialog left the service alone.
        assertEquals(null, shadowOf(app).getNextStoppedService());
        assertEquals(3, downloads.getCount());

        // Stop: the download page's service runs, so the button stops it (the system then destroys it).
        activity.findViewById(R.id.btn_service).performClick();
        // The shadow only records the stopService and does not destroy the service, so destroy is
        // called by hand below.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.msg_stop_download_service), ShadowToast.getTextOfLatestToast());
        service.destroy();
        // The held thread is let go only after destroy, so it finishes after the stop and records
        // -99 as its last error code.
        hold.countDown();
        CloudTestSupport.waitUntil(() -> Util.getLastErrorCode(app, Util.KEY_DOWNLOAD_LAST_ERRORCODE) == -99, 10000);
        // Removed so that no later write goes through the holder.
        app.getContentResolver().unregisterContentObserver(holder);

        // Delete selected: the checked row only.
        downloads.performItemClick(downloads.getAdapter().getView(0, null, downloads), 0, downloads.getAdapter().getItemId(0));
        activity.findViewById(R.id.btn_deleteitems).performClick();
        assertEquals("1,-99", statuses(ProviderConstants.CONTENT_URI_DOWNLOAD));
        assertEquals(2, downloads.getCount());

        // Delete old rows: the finished one goes, the cancelled one stays.
        activity.findViewById(R.id.btn_deleteolditems).performClick();
        // The confirm dialog's text names the action; OK removes the finished row and keeps the
        // cancelled one, as the queue rules test shows for old rows.
        assertEquals(app.getString(R.string.delete_old), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        CloudTestSupport.idleMain();
        assertEquals("-99", statuses(ProviderConstants.CONTENT_URI_DOWNLOAD));
        assertEquals(1, downloads.getCount());

        // Upload page: play starts the upload service; delete all empties the queue.
        activity.findViewById(R.id.btn_up).performClick();
        CloudTestSupport.idleMain();
        // btn_up switches the pager to the upload page.
        assertEquals(MyAdapter.PAGE_UPLOAD, pager.getCurrentItem());
        ListView uploads = ((ListFragment) pages.getItem(MyAdapter.PAGE_UPLOAD)).getListView();
        assertEquals("up1.txt " + app.getString(R.string.upload), row(uploads, 0));
        // The page follows the queue: a row written by the upload service shows its result.
        Util.updateUploadStatus(app, 1, 1);
        CloudTestSupport.idleMain();
        assertEquals("up1.txt " + app.getString(R.string.notify_upload_completed), row(uploads, 0));
        // On the upload page btn_service starts UploadService; the loop skips services started
        // earlier until an UploadService intent turns up.
        activity.findViewById(R.id.btn_service).performClick();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !UploadService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertTrue(started != null);
        activity.findViewById(R.id.btn_deleteitemall).performClick();
        assertEquals(app.getString(R.string.delete_all), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        CloudTestSupport.idleMain();
        // Delete all on this page empties the whole upload queue, the done row included.
        assertEquals("", statuses(ProviderConstants.CONTENT_URI_UPLOAD));
        assertEquals(0, uploads.getCount());
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_targetname)).getText().toString();
    }

    private void queue(int token, String name) {
        DropboxItemInfo item = new DropboxItemInfo();
        item.id = "/" + name;
        item.title = name;
        item.type = Util.FILE_TYPE_FILE;
        Util.addDownloadList(app, token, item, local.getPath(), false);
    }

    /** The row's texts (name and status) as the list shows them. */
    private static String row(ListView list, int position) {
        StringBuilder sb = new StringBuilder();
        // getView builds a fresh row view for the position, so the text matches the adapter's
        // current data.
        collect(list.getAdapter().getView(position, null, list), sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // CompoundButton extends TextView, so check boxes are excluded to keep their text out of
        // the row string.
        if (v instanceof TextView && !(v instanceof android.widget.CompoundButton)) {
            sb.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private String statuses(Uri uri) {
        StringBuilder sb = new StringBuilder();
        // Ordered by _id, so the string follows the order in which the rows were queued.
        Cursor c = app.getContentResolver().query(uri, new String[] { "status" }, null, null, "_id");
        while (c.moveToNext()) {
            sb.append(sb.length() > 0 ? "," : "").append(c.getInt(0));
        }
        c.close();
        return sb.toString();
    }
}
