/*
 * Robolectric tests that run direct transfers between the base class's `cloud` and `local` folders
 * and answer the prompts the transfer task raises. Each test seeds files in both trees and starts
 * the screen. It selects items in multi-select mode, sometimes deleting a source after selecting
 * it so that its copy fails. It then answers the duplicate and skip dialogs in the order the task
 * shows them and checks the resulting files. `finished` blocks until the task's progress dialog
 * has been shown and closed, which marks the end of the batch.
 */
package com.tellevel.dropboxbrowser;

import static com.tellevel.CloudTestSupport.read;
import static com.tellevel.CloudTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Direct download and upload (trans_mode off), and the duplicate and skip answers. */
@RunWith(RobolectricTestRunner.class)
public class CloudTransferTest extends CloudPaneBase {

    @Before
    public void setUp() {
        // `commit()` writes synchronously, so the flag is stored before `start()` builds the
        // screen.
        prefs().edit().putBoolean("trans_mode", false).commit();
    }

    @Test
    public void directDownloadAsksOnDuplicateAndOnFailure() throws Exception {
        write(new File(cloud, "dir/c.txt"), "gamma");
        write(new File(cloud, "a.txt"), "new-a");
        write(new File(cloud, "b.txt"), "beta");
        write(new File(local, "a.txt"), "old-a");
        start();
        click(R.id.btn_cloud_multi);
        tap("dir");
        tap("a.txt");
        tap("b.txt");
        // The file is deleted after it was selected, so its download fails and raises the skip
        // prompt.
        new File(cloud, "b.txt").delete();
        click(R.id.btn_down);

        // Items run in selection order: `dir/c.txt` has no local copy, so the first duplicate
        // prompt is for `a.txt`.
        waitDialog(DuplicateDialog.class);
        assertEquals("a.txt", ((TextView) dialog().findViewById(R.id.duplication_name)).getText().toString());
        // Copy-and-replace makes "new-a" overwrite the local "old-a".
        dialogClick(R.id.cloud_copynreplace);
        waitDialog(DialogSkip.class);
        // The failed `b.txt` shows the failure toast together with the skip prompt.
        assertEquals(activity.getString(R.string.msg_fail_download), ShadowToast.getTextOfLatestToast());
        dialogClick(R.id.btn_skip);

        TransferDialog progress = finished(TransferDialog.class);
        // The message ends at 3 of 3: `dir/c.txt`, `a.txt` and the skipped `b.txt` are all
        // counted.
        assertEquals(activity.getString(R.string.downloading, 3, 3),
                ((TextView) progress.findViewById(R.id.message2)).getText().toString());
        assertEquals("gamma", read(new File(local, "dir/c.txt")));
        assertEquals("new-a", read(new File(local, "a.txt")));
        // A skipped file leaves nothing behind locally.
        assertFalse(new File(local, "b.txt").exists());
    }

    @Test
    public void directUploadOfFilesAndFolders() throws Exception {
        write(new File(local, "pics/y.jpg"), "why");
        write(new File(local, "x.txt"), "ex-new");
        // Only `x.txt` exists on both sides, so the upload asks exactly one duplicate question.
        write(new File(cloud, "x.txt"), "ex-old");
        start();
        AbsListView list = (AbsListView) activity.findViewById(R.id.locallistview);
        click(R.id.btn_local_multi);
        // Folders list before files, so rows 0 and 1 are `pics` and `x.txt`.
        tap(list, 0);
        tap(list, 1);
        click(R.id.btn_upload);

        waitDialog(DuplicateDialog.class);
        dialogClick(R.id.cloud_copynreplace);
        TransferDialog progress = finished(TransferDialog.class);
        // The second progress bar finishes at 2 for this two-item upload.
        assertEquals(2, ((ProgressBar) progress.findViewById(R.id.scan_progress2)).getProgress());
        assertEquals("why", read(new File(cloud, "pics/y.jpg")));
        assertEquals("ex-new", read(new File(cloud, "x.txt")));
        // The "upload" message refreshes the cloud pane.
        waitUntil(() -> "pics,x.txt".equals(titles()));
    }

    @Test
    public void duplicateAnswerForAllAndSkipCancelStopsTheBatch() throws Exception {
        // Four cloud files, of which `a.txt` and `b.txt` also exist locally.
        for (String name : new String[] { "a", "b", "c", "d" }) {
            write(new File(cloud, name + ".txt"), name.toUpperCase());
        }
        write(new File(local, "a.txt"), "old");
        write(new File(local, "b.txt"), "old");
        start();
        click(R.id.btn_cloud_menu);
        popup(R.string.select_all);
        // `c.txt` is deleted after select-all, so its download is the one that fails.
        new File(cloud, "c.txt").delete();
        click(R.id.btn_down);

        // "Don't copy" for all: b.txt is not asked about.
        waitDialog(DuplicateDialog.class);
        // Checking "do this for all" before "don't copy" applies that answer to `b.txt` without a
        // second prompt.
        dialogClick(R.id.check_dothisforall);
        dialogClick(R.id.cloud_dontcopy);
        waitDialog(DialogSkip.class);
        // Cancel on `c.txt`'s skip prompt ends the batch, so `d.txt` is never fetched.
        dialogClick(R.id.btn_cancel);

        finished(TransferDialog.class);
        assertEquals("old", read(new File(local, "a.txt")));
        assertEquals("old", read(new File(local, "b.txt")));
        assertFalse(new File(local, "d.txt").exists());
    }

    @Test
    public void skippedLastFileOfAFolderLetsTheBatchGoOn() throws Exception {
        write(new File(cloud, "dir/c.txt"), "gamma");
        write(new File(cloud, "z.txt"), "zed");
        // A folder stands where the file would go, so replacing it fails.
        new File(local, "dir/c.txt").mkdirs();
        start();
        click(R.id.btn_cloud_multi);
        tap("dir");
        tap("z.txt");
        click(R.id.btn_down);

        waitDialog(DuplicateDialog.class);
        dialogClick(R.id.cloud_copynreplace);
        waitDialog(DialogSkip.class);
        // Skipping `c.txt`, the last file in `dir`, must still let the batch reach `z.txt`.
        dialogClick(R.id.btn_skip);
        finished(TransferDialog.class);
        assertEquals("zed", read(new File(local, "z.txt")));
    }

    @Test
    public void promptsOfAFinishingScreenAnswerCancel() throws Exception {
        write(new File(cloud, "a.txt"), "new-a");
        write(new File(local, "a.txt"), "old-a");
        write(new File(cloud, "x.txt"), "ex-old");
        write(new File(local, "x.txt"), "ex-new");
        start();
        click(R.id.btn_cloud_multi);
        tap("a.txt");
        AbsListView list = (AbsListView) activity.findViewById(R.id.locallistview);
        click(R.id.btn_local_multi);
        tap(list, 1);
        // Finishing the activity first means no prompt can be shown for either transfer.
        activity.finish();

        // The duplicate prompt, then the skip prompt, can't show: the task ends and lets go of
        // its locks.
        click(R.id.btn_down);
        // The test takes the wake lock's release as the sign that the task has ended.
        waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        // With no answer to the duplicate prompt, the local file keeps its old content.
        assertEquals("old-a", read(new File(local, "a.txt")));

        click(R.id.btn_upload);
        waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        // The upload ends the same way, and the cloud copy stays "ex-old".
        assertEquals("ex-old", read(new File(cloud, "x.txt")));
    }

    /** The last shown dialog of this class, once the task has closed it. */
    private static <T extends Dialog> T finished(Class<T> cls) throws Exception {
        // A one-element array lets the lambda hand its match back to the enclosing method.
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            // The loop keeps overwriting `found[0]`, so the last matching entry in the
            // shown-dialog list wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (cls.isInstance(d)) {
                    found[0] = d;
                }
            }
            // This is false while no such dialog has appeared or while it is still showing.
            return found[0] != null && !found[0].isShowing();
        });
        return cls.cast(found[0]);
    }
}
