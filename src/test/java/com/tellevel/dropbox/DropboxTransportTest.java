/*
 * Calls DropboxManager directly, without any activity, against files placed in the temporary cloud
 * folder. It checks the numeric return codes of downloads and uploads, the results of folder,
 * rename, delete and quota calls, and that failed HTTP replies give back their pooled connection.
 * Progress is observed through a main-looper Handler that adds up the byte counts the manager
 * reports; those messages arrive on the looper, so a test idles it before reading the total. The
 * manager is one process-wide instance, so a flag a test changes is reset after each test.
 */
package com.tellevel.dropbox;

import static com.tellevel.CloudTestSupport.read;
import static com.tellevel.CloudTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellevel.CloudTestSupport;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The transport under the cloud pane and transfers: DropboxManager against the stand-in server, its return codes
 * and error paths. Each test gets its own server (a fresh connection route).
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTransportTest extends CloudTestSupport {

    /**
     * The one shared instance; its cancel flag and keys outlive a single test.
     */
    private final DropboxManager manager = DropboxManager.getInstance();
    private long bytesReported;

    private final Handler progress = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DropboxManager.MSG_TRANSFER_BYTES) {
                // arg1 carries the byte count of each progress message; other message kinds are
                // ignored.
                bytesReported += msg.arg1;
            }
        }
    };

    @After
    public void tearDown() {
        // Also runs when a test fails between setting and clearing the cancel flag, so later tests
        // are not cancelled.
        manager.setProcessCancel(false);
    }

    @Test
    public void downloadReturnCodes() throws Exception {
        write(new File(cloud, "docs/a.txt"), "cloud text");

        // The arguments are the cloud path, the local name, the size (10, the length of "cloud
        // text"), the local folder, a flag and the progress handler.
        DropboxReurn r = manager.downFromCloud(app, "/docs/a.txt", "a.txt", 10L, local.getPath(), false, progress);
        assertEquals(1, r.getReturnCode());
        assertEquals("cloud text", read(new File(local, "a.txt")));
        CloudTestSupport.idleMain();
        // 10 bytes are reported for the 10-byte file, so the download total matches the file size.
        assertEquals(10, bytesReported);

        write(new File(local, "a.txt"), "mine");
        // With the flag false, an existing local file is left as it was and the code is 2.
        assertEquals(2, manager.downFromCloud(app, "/docs/a.txt", "a.txt", 10L, local.getPath(), false, null)
                .getReturnCode());
        assertEquals("mine", read(new File(local, "a.txt")));

        File notAFolder = write(new File(local, "plain"), "x");
        // A destination that is a plain file gives -2, even with the flag true.
        assertEquals(-2, manager.downFromCloud(app, "/docs/a.txt", "a.txt", 10L, notAFolder.getPath(), true, null)
                .getReturnCode());

        manager.setProcessCancel(true);
        // With cancel set beforehand, the call returns -99 and no file is created.
        assertEquals(-99, manager.downFromCloud(app, "/docs/a.txt", "b.txt", 10L, local.getPath(), true, null)
                .getReturnCode());
        assertFalse(new File(local, "b.txt").exists());
        manager.setProcessCancel(false);

        // A file the server does not have (404).
        assertEquals(-999, manager.downFromCloud(app, "/docs/gone.txt", "gone.txt", 1L, local.getPath(), true, null)
                .getReturnCode());

        CloudTestSupport.signOut(app);
        // After signOut the manager has no keys, which gives -14, the same code a rejected token
        // gives in the upload test.
        assertEquals(-14, manager.downFromCloud(app, "/docs/a.txt", "c.txt", 10L, local.getPath(), true, null)
                .getReturnCode());
    }

    @Test
    public void uploadReturnCodes() throws Exception {
        File photo = write(new File(local, "photo.jpg"), "0123456789");
        new File(cloud, "up").mkdirs();

        DropboxReurn r = manager.uploadToCloud(app, photo.getPath(), "/up", false, progress);
        assertEquals(1, r.getReturnCode());
        assertEquals("0123456789", read(new File(cloud, "up/photo.jpg")));
        CloudTestSupport.idleMain();
        // More than the file's 10 bytes are reported here, so the upload total is not compared
        // exactly.
        assertTrue("bytes reported: " + bytesReported, bytesReported > 10);

        // The same name, in another case, is already there.
        File upper = write(new File(local, "x/PHOTO.JPG"), "other");
        // PHOTO.JPG matches the photo.jpg already uploaded, so names compare without regard to
        // case and the code is 2.
        assertEquals(2, manager.uploadToCloud(app, upper.getPath(), "/up", false, null).getReturnCode());

        File big = new File(local, "big.bin");
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        // setLength makes a 150 MiB file without writing its contents, large enough to get -3.
        raf.setLength(150L * 1024 * 1024);
        raf.close();
        assertEquals(-3, manager.uploadToCloud(app, big.getPath(), "/up", true, null).getReturnCode());

        // The destination is a file: the server answers 400.
        assertEquals(-400, manager.uploadToCloud(app, photo.getPath(), "/up/photo.jpg", true, null).getReturnCode());

        manager.setProcessCancel(true);
        File second = write(new File(local, "second.txt"), "second");
        assertEquals(-99, manager.uploadToCloud(app, second.getPath(), "/up", true, null).getReturnCode());
        assertFalse(new File(cloud, "up/second.txt").exists());
        manager.setProcessCancel(false);

        // A token the server no longer accepts (401).
        manager.setAuthKeys("revoked", "1", null);
        assertEquals(-14, manager.uploadToCloud(app, second.getPath(), "/up", true, null).getReturnCode());
        assertFalse(new File(cloud, "up/second.txt").exists());
    }

    @Test
    public void fileOpsQuotaAndErrors() throws Exception {
        write(new File(cloud, "a.txt"), "12345");
        write(new File(cloud, "sub/b.txt"), "123");

        // The server gives the normal form of "//made".
        assertEquals("/made", manager.createFolder("/", "made"));
        assertTrue(new File(cloud, "made").isDirectory());
        assertEquals("/sub/b2.txt", manager.renameItem("/sub/b.txt", "b2.txt"));
        assertTrue(new File(cloud, "sub/b2.txt").isFile());

        DropboxQuotaInfo quota = manager.getQuotaInfo(app);
        // 8 is the 5 bytes of a.txt plus the 3 bytes of sub/b2.txt; the empty folder adds nothing.
        assertEquals(8, quota.normal);
        assertTrue(quota.quota > quota.normal);

        // Deleting a folder removes the files under it as well.
        assertTrue(manager.deleteFile("/sub"));
        assertFalse(new File(cloud, "sub").exists());
        // 404: already gone counts as deleted.
        assertTrue(manager.deleteFile("/sub"));

        // 403: the folder exists, taken as found.
        assertEquals("//made", manager.createFolder("/", "made"));
        // Any other failure (here 400, the parent is a file) gives null.
        assertNull(manager.createFolder("/a.txt", "x"));
    }

    @Test
    public void failedRepliesGiveTheirConnectionBack() throws Exception {
        write(new File(cloud, "a.txt"), "12345");
        new File(cloud, "made").mkdirs();
        ThreadSafeClientConnManager pool = (ThreadSafeClientConnManager) DropboxManager.getHttpClient().getConnectionManager();
        // Counted now so that only the growth caused by the calls below is judged.
        int before = pool.getConnectionsInPool();
        for (int i = 0; i < 3; i++) {
            assertNull(manager.getJSONData("metadata/dropbox/gone"));
        }
        // At most one more pooled connection after three failed calls, so each failed reply gave
        // its connection back and the next call reused it.
        assertTrue(pool.getConnectionsInPool() - before <= 1);
        for (int i = 0; i < 3; i++) {
            assertEquals(-999, manager.downFromCloud(app, "/gone.txt", "gone.txt", 1L, local.getPath(), true, null)
                    .getReturnCode());
        }
        assertTrue(pool.getConnectionsInPool() - before <= 1);
        for (int i = 0; i < 3; i++) {
            // The 403 and 400 replies and the rename of a missing file are each repeated, so their
            // connections are checked the same way.
            assertEquals("//made", manager.createFolder("/", "made"));
            assertNull(manager.createFolder("/a.txt", "x"));
            assertNull(manager.renameItem("/gone.txt", "b.txt"));
        }
        assertTrue(pool.getConnectionsInPool() - before <= 1);
    }
}
