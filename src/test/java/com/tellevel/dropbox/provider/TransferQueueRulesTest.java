/*
 * Checks the queue rules of Util's download and upload list calls, reading the results back
 * through the content provider's URIs. rows formats each queue row as _id:status:mode, so each
 * assertion states the whole queue after a run of adds, status changes, resets and deletes. The
 * third test shows that Util.getTokenIndex stores each distinct key set once, and that the info
 * URIs join a waiting queue row with the keys of its own token index.
 */
package com.tellevel.dropbox.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.utils.Util;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queue rules the services and the transfer screen rest on, through Util and the provider. */
@RunWith(RobolectricTestRunner.class)
public class TransferQueueRulesTest {

    /**
     * The assertions assume ids start at 1 in every test, so each test relies on a queue that
     * starts empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadRowsAreReusedWhileWaitingThenResetAndDeletedByStatus() {
        DropboxItemInfo item = new DropboxItemInfo();
        item.id = "/a.txt";
        item.title = "a.txt";
        Util.addDownloadList(app, 1, item, "/sd", false);
        // Trace: both adds target /sd for the same item while row 1 waits at status 0, so the
        // second add only sets mode to 1, and the queue reads 1:0:1.
        Util.addDownloadList(app, 1, item, "/sd", true);      // same waiting row, now overwrite
        assertEquals("1:0:1", rows(ProviderConstants.CONTENT_URI_DOWNLOAD, "mode"));
        Util.addDownloadList(app, 1, item, "/other", false);  // other target: a new row
        Util.updateDownloadStatus(app, 1, -99);
        // Row 1 now holds -99, so this add opens row 3 instead of reusing it; row 3 is then set to
        // 1, which gives 1:-99:1 2:0:0 3:1:0.
        Util.addDownloadList(app, 1, item, "/sd", false);     // a cancelled row is not reused
        Util.updateDownloadStatus(app, 3, 1);
        assertEquals("1:-99:1 2:0:0 3:1:0", rows(ProviderConstants.CONTENT_URI_DOWNLOAD, "mode"));

        // Only row 1 held -99, so the reset touches one row and puts it back to 0.
        assertEquals(1, Util.resetAllDownloadCancel(app));
        Util.updateDownloadStatus(app, 2, -99);
        // With true, only row 3 at status 1 is removed: row 1 waits and row 2 was just cancelled,
        // so the count is 1.
        assertEquals(1, Util.deleteDownloadItems(app, true)); // old: neither waiting nor cancelled
        assertEquals("1:0:1 2:-99:0", rows(ProviderConstants.CONTENT_URI_DOWNLOAD, "mode"));
        assertEquals(1, Util.deleteDownloadItem(app, 1));
        // With false, the one remaining row, row 2, goes as well even though it is cancelled,
        // which leaves the queue empty.
        assertEquals(1, Util.deleteDownloadItems(app, false));
        assertEquals("", rows(ProviderConstants.CONTENT_URI_DOWNLOAD, "mode"));
    }

    @Test
    public void uploadRowsAreReusedWhileWaitingOrCancelledThenResetAndDeletedByStatus() {
        File file = new File("/sd/x.jpg");
        Util.addUploadList(app, 1, file, "/up", "up", false, 0);
        Util.updateUploadStatus(app, 1, -99);
        // Unlike a download row, an upload row at -99 is reused for the same file and target; it
        // takes the passed status -5 and mode 1.
        Util.addUploadList(app, 1, file, "/up", "up", true, -5);  // the cancelled row takes the new status
        assertEquals("1:-5:1", rows(ProviderConstants.CONTENT_URI_UPLOAD, "mode"));
        // -5 counts as final, so the same file gets row 2; the next add finds row 2 waiting and
        // reuses it.
        Util.addUploadList(app, 1, file, "/up", "up", false, 0);  // -5 is final: a new row
        Util.addUploadList(app, 1, file, "/up", "up", false, 0);  // waiting: reused
        // A different file gets its own row 3, created directly at -99.
        Util.addUploadList(app, 1, new File("/sd/y.jpg"), "/up", "up", false, -99);
        assertEquals("1:-5:1 2:0:0 3:-99:0", rows(ProviderConstants.CONTENT_URI_UPLOAD, "mode"));

        // Only row 3 holds -99, so one row is reset to 0.
        assertEquals(1, Util.resetAllUploadCancel(app));
        // With true, row 1 at -5 is the one old row removed; waiting rows 2 and 3 stay.
        assertEquals(1, Util.deleteUploadItems(app, true));
        assertEquals("2:0:0 3:0:0", rows(ProviderConstants.CONTENT_URI_UPLOAD, "mode"));
        assertEquals(1, Util.deleteUploadItem(app, 3));
        assertEquals(1, Util.deleteUploadItems(app, false));
        assertEquals("", rows(ProviderConstants.CONTENT_URI_UPLOAD, "mode"));
    }

    @Test
    public void queueRowsCarryTheirOwnTokensKeys() {
        DropboxManager manager = DropboxManager.getInstance();
        // getTokenIndex reads the keys set on this singleton.
        manager.setAuthKeys("access1", "uid1", "refresh1");
        int first = Util.getTokenIndex(app, manager);
        // The same keys give the same index again, so queued rows share one key record; new keys
        // get the next index, first + 1.
        assertEquals(first, Util.getTokenIndex(app, manager));
        manager.setAuthKeys("access2", "uid2", "refresh2");
        int second = Util.getTokenIndex(app, manager);
        assertEquals(first + 1, second);

        Util.addUploadList(app, first, new File("/sd/a"), "/up", "up", false, 0);
        Util.addUploadList(app, second, new File("/sd/b"), "/up", "up", false, 0);
        // Row 1, under the first keys, is marked done, so the status = 0 query below finds only
        // row 2 of the upload queue.
        Util.updateUploadStatus(app, 1, 1);
        DropboxItemInfo item = new DropboxItemInfo();
        item.id = "/c";
        Util.addDownloadList(app, second, item, "/sd", false);

        // The info URI returns each queued row with its token's columns; keys reads accessToken,
        // expire and refreshToken, and expire holds the uid given to setAuthKeys.
        Cursor c = app.getContentResolver().query(ProviderConstants.CONTENT_URI_UPLOAD_INFO, null, "status = 0", null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("/sd/b", c.getString(c.getColumnIndexOrThrow("fullpath")));
        assertEquals("access2 uid2 refresh2", keys(c));
        c.close();
        c = app.getContentResolver().query(ProviderConstants.CONTENT_URI_DOWNLOAD_INFO, null, "status = 0", null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("_id")));
        // Only checks that the column exists; getColumnIndexOrThrow fails the test otherwise.
        c.getColumnIndexOrThrow("fullurl");
        assertEquals("access2 uid2 refresh2", keys(c));
        c.close();
    }

    private static String keys(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("accessToken")) + " " + c.getString(c.getColumnIndexOrThrow("expire"))
                + " " + c.getString(c.getColumnIndexOrThrow("refreshToken"));
    }

    /** "_id:status:column" of each row, in queue order. */
    private String rows(Uri uri, String column) {
        StringBuilder sb = new StringBuilder();
        Cursor c = app.getContentResolver().query(uri, new String[] { "_id", "status", column }, null, null, null);
        while (c.moveToNext()) {
            // The third column is read as an int, so rows suits only numeric columns such as mode.
            sb.append(sb.length() > 0 ? " " : "").append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getInt(2));
        }
        c.close();
        return sb.toString();
    }
}
