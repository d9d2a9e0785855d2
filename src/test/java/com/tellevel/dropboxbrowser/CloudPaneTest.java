/*
 * Each test writes files into the cloud folder that CloudTestSupport serves, starts MainActivity
 * through CloudPaneBase, then drives the pane and checks the listing, selection, preferences,
 * dialogs, started intents and files on disk. Steps that make the app go back to the server
 * (opening a folder, going up, refreshing, deleting, renaming) are followed by waitScan or
 * waitUntil, because their results arrive on a background thread. Checks that only read the
 * adapter come straight after a step, since every helper has already idled the main looper. Files
 * written before start are what the first scan lists.
 */
package com.tellevel.dropboxbrowser;

import static com.tellevel.CloudTestSupport.read;
import static com.tellevel.CloudTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellevel.CloudTestSupport;
import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.utils.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud pane of MainActivity and the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class CloudPaneTest extends CloudPaneBase {

    @Test
    public void browseFoldersUpTopHomeAndRefresh() throws Exception {
        write(new File(cloud, "docs/sub/c.txt"), "c");
        write(new File(cloud, "a.txt"), "a");
        start();
        // The folder comes before the file even though "a" sorts before "d"; at the top level the
        // label is "/".
        assertEquals("docs,a.txt", titles());
        assertEquals("/", label());

        tap("docs");
        waitScan();
        assertEquals("sub", titles());
        assertEquals("/docs", label());
        // Opening a folder stores its path under lastcloudpath.
        assertEquals("/docs", prefs().getString("lastcloudpath", null));
        tap("sub");
        waitScan();
        assertEquals("/docs/sub", label());
        click(R.id.btn_cloud_up);
        waitScan();
        assertEquals("/docs", label());
        click(R.id.btn_cloud_menu);
        popup(R.string.go_top_folder);
        waitScan();
        assertEquals("/", label());
        tap("docs");
        waitScan();
        // The home menu item returns to the top folder, so the first listing comes back.
        menu(android.R.id.home);
        waitScan();
        assertEquals("docs,a.txt", titles());

        // A file added after the scan only appears once refresh scans again.
        write(new File(cloud, "b.txt"), "b");
        menu(R.id.menu_refresh);
        waitScan();
        assertEquals("docs,a.txt,b.txt", titles());
    }

    @Test
    public void sortViewModePaneModeAndRotate() throws Exception {
        write(new File(cloud, "a.bin"), "a");
        write(new File(cloud, "b.bin"), "b");
        new File(cloud, "z").mkdir();
        start();
        click(R.id.btn_cloud_menu);
        popup(R.string.sort_title);
        // Item 1 is the second sort order: names descend, with folder z still first, and the
        // choice is stored as the string "1" under cloud_sort.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("z,b.bin,a.bin", titles());
        assertEquals("1", prefs().getString("cloud_sort", null));

        click(R.id.btn_cloud_menu);
        popup(R.string.viewmode_grid);
        // Grid mode moves the adapter to cloudgrid with all three items and stores false under
        // view_mode_cloud.
        assertEquals(R.id.cloudgrid, cloudView().getId());
        assertEquals(3, cloudView().getCount());
        assertFalse(prefs().getBoolean("view_mode_cloud", true));

        // The pane-change item shows the tab bar and leaves one pane visible; tapping the local
        // tab swaps the cloud pane out.
        menu(R.id.menu_panechange);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layouttab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutlocal).getVisibility());
        click(R.id.layouttab_localposition);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutlocal).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutcloud).getVisibility());

        // Rotating requests sensor portrait, stacks the work area vertically and stores the
        // orientation under lastorientation.
        menu(R.id.menu_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.layoutworkarea)).getOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, prefs().getInt("lastorientation", -1));

        // The new instance takes over the listing and reads the modes back.
        controller.recreate();
        // The old instance is destroyed, so the field must point at the new one or the helpers
        // would query the old views.
        activity = controller.get();
        // No waitScan: the listing is carried over, so only idling is needed before checking the
        // order and modes.
        CloudTestSupport.idleMain();
        assertEquals(R.id.cloudgrid, cloudView().getId());
        assertEquals("z,b.bin,a.bin", titles());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layouttab).getVisibility());
    }

    @Test
    public void selectByLongPressMultiModeAndAll() throws Exception {
        write(new File(cloud, "a.bin"), "a");
        write(new File(cloud, "b.bin"), "b");
        write(new File(cloud, "c.bin"), "c");
        start();
        longPress("a.bin");
        longPress("b.bin");
        // Outside multi mode a long press replaces the selection, so b.bin at position 1 is all
        // that remains.
        assertEquals("[1]", selection());

        click(R.id.btn_cloud_multi);
        // In multi mode a tap toggles: b.bin, still selected from before, is dropped and c.bin
        // added, leaving [2].
        tap("b.bin");
        tap("c.bin");
        assertEquals("[2]", selection());
        // A long press in multi mode adds to the selection instead of replacing it.
        longPress("a.bin");
        assertEquals("[0, 2]", selection());

        click(R.id.btn_cloud_menu);
        popup(R.string.select_all);
        assertEquals("[0, 1, 2]", selection());
        click(R.id.btn_cloud_menu);
        popup(R.string.unselect_all);
        assertEquals("[]", selection());
        click(R.id.btn_cloud_menu);
        popup(R.string.select_all);
        // Leaving multi mode clears the selection, even a full one.
        click(R.id.btn_cloud_multi);
        assertEquals("[]", selection());
    }

    @Test
    public void deleteSelectedCloudItems() throws Exception {
        write(new File(cloud, "a.bin"), "a");
        write(new File(cloud, "dir/x.bin"), "x");
        write(new File(cloud, "keep.bin"), "k");
        start();
        click(R.id.btn_cloud_multi);
        tap("a.bin");
        tap("dir");
        click(R.id.btn_cloud_delete);
        // The confirmation gives the count of selected items, here one file plus one folder.
        assertEquals(activity.getString(R.string.desc_delete, 2),
                ((TextView) dialog().findViewById(R.id.dialog_targetname)).getText().toString());
        dialogClick(R.id.dialog_ok);

        // Deletion runs in the background, so the test waits for the rescanned listing before
        // checking the disk.
        waitUntil(() -> "keep.bin".equals(titles()));
        assertFalse(new File(cloud, "a.bin").exists());
        assertFalse(new File(cloud, "dir").exists());
        OneLineDialog progress = null;
        // Keeps the last OneLineDialog that was shown, which is the delete progress.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof OneLineDialog) {
                progress = (OneLineDialog) d;
            }
        }
        assertNotNull(progress);
        assertFalse(progress.isShowing());
        ProgressBar bar = (ProgressBar) progress.findViewById(R.id.scan_progress);
        // One progress step per selected item: max and progress are both 2, and the dialog has
        // been dismissed by the end.
        assertEquals(2, bar.getMax());
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void newCloudFolderInTheCurrentFolder() throws Exception {
        new File(cloud, "docs").mkdir();
        start();
        tap("docs");
        waitScan();
        click(R.id.btn_cloud_menu);
        popup(R.string.create_folder);
        edit("New");
        dialogClick(R.id.dialog_ok);

        waitUntil(() -> "New".equals(titles()));
        assertTrue(new File(cloud, "docs/New").isDirectory());
        // The folder is created inside the current folder, and the pane stays on /docs.
        assertEquals("/docs", label());
    }

    @Test
    public void renameCloudItemKeepsItsExtension() throws Exception {
        write(new File(cloud, "a.txt"), "alpha");
        start();
        longPress("a.txt");
        popup(R.string.rename);
        // The edit box holds the name without its extension; typing "b" yields b.txt, and the
        // contents move with the file.
        assertEquals("a", ((TextView) dialog().findViewById(R.id.edit_input)).getText().toString());
        edit("b");
        dialogClick(R.id.dialog_ok);

        waitUntil(() -> "b.txt".equals(titles()));
        assertEquals("alpha", read(new File(cloud, "b.txt")));
        assertFalse(new File(cloud, "a.txt").exists());
    }

    @Test
    public void detailsSharedLinkAndShareFolder() throws Exception {
        write(new File(cloud, "a.bin"), "hello");
        new File(cloud, "dir/sub").mkdirs();
        start();
        longPress("a.bin");
        // Setting the share folder is offered only for folders, so a file's menu has no such row.
        assertNull(popupRow(R.string.share_set));
        popup(R.string.details_panel_title);
        android.app.AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a.bin", ((TextView) details.findViewById(R.id.details_title)).getText().toString());
        // The size shown is the five bytes of "hello", formatted the same way the platform does.
        assertEquals(Formatter.formatFileSize(activity, 5),
                ((TextView) details.findViewById(R.id.details_size_value)).getText().toString());
        details.dismiss();

        longPress("a.bin");
        popup(R.string.sendlink);
        // Sending a link starts a chooser that wraps a send intent: the subject is the title and
        // the text is a link on the server's base URL.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a.bin", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.getBaseUrl()));

        longPress("dir");
        popup(R.string.share_set);
        // Choosing a folder stores its path under both share keys; choosing a subfolder later
        // overwrites share_folder.
        assertEquals("/dir", prefs().getString("share_folder_id", null));
        assertEquals("/dir", prefs().getString("share_folder", null));
        tap("dir");
        waitUntil(() -> titles().equals("sub"));
        longPress("sub");
        popup(R.string.share_set);
        assertEquals("/dir/sub", prefs().getString("share_folder", null));
    }

    @Test
    public void openPhotoPlayMediaAndOpenDocument() throws Exception {
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "p.png"));
        write(new File(cloud, "v.mp4"), "video");
        write(new File(cloud, "m.mp3"), "audio");
        write(new File(cloud, "d.pdf"), "pdf body");
        start();

        tap("p.png");
        Intent view = nextStarted();
        assertEquals(ViewImage.class.getName(), view.getComponent().getClassName());
        // An image opens ViewImage with its own path and its folder's path as extras.
        assertEquals("/p.png", view.getStringExtra("imageid"));
        assertEquals("/", view.getStringExtra("folderid"));
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, view).setup().get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The viewer is built from the same intent; once the frame's second child is GONE, the
        // first child must show a drawable, and the activity must still be running.
        waitUntil(() -> frame.getChildAt(1).getVisibility() == View.GONE);
        assertNotNull(((ImageView) frame.getChildAt(0)).getDrawable());
        assertFalse(viewer.isFinishing());

        tap("v.mp4");
        Intent play = nextStarted();
        // Video and audio are handed to other apps as ACTION_VIEW with a wildcard MIME type of
        // their kind.
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        tap("m.mp3");
        assertEquals("audio/*", nextStarted().getType());
        // After a log-out and a new log-in the play URL is asked for with the new login.
        menu(R.id.menu_logout);
        CloudTestSupport.logIn(activity);
        waitUntil(() -> titles().contains("v.mp4"));
        tap("v.mp4");
        // The play URL fetched after logging in again must still stream the file's bytes, "video".
        try (InputStream in = new URL(nextStarted().getDataString()).openStream()) {
            assertEquals("video", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        tap("d.pdf");
        Intent open = nextStarted();
        // A document is first downloaded into download under external storage; the intent then
        // points at that local copy.
        File doc = new File(Environment.getExternalStorageDirectory(), "download/d.pdf");
        assertEquals(doc.getPath(), open.getData().getPath());
        assertEquals("pdf body", read(doc));
    }

    @Test
    public void scanGivesTypesSizesDatesAndThumbnails() throws Exception {
        File photo = new File(cloud, "p.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        write(new File(cloud, "d.doc"), "doc");
        write(new File(cloud, "m.mp3"), "m");
        write(new File(cloud, "v.mp4"), "v");
        write(new File(cloud, "x.bin"), "12345").setLastModified(1300000000000L);
        new File(cloud, "f").mkdir();
        start();
        assertEquals("f,d.doc,m.mp3,p.png,v.mp4,x.bin", titles());
        // Expected types in title order; each id is "/" plus the title, and only the type-100
        // entry, p.png, may carry a thumbnail.
        int[] types = { 0, 2, 300, 100, 200, 1 };
        for (int i = 0; i < types.length; i++) {
            DropboxItemInfo item = adapter().getFeed().get(i);
            assertEquals(item.title, types[i], item.type);
            assertEquals(item.title, "/" + item.title, item.id);
            assertEquals(item.title, item.type == 100, item.thumb != null);
        }
        assertEquals(5, item("x.bin").size);
        // Size and modification time come from the server's metadata, i.e. the five bytes and the
        // time set on the file.
        assertEquals(1300000000000L, item("x.bin").updated);

        // The list's photo row fetched the thumbnail into the cache. In a fresh adapter a photo row
        // shows it once loaded; a row rebound meanwhile to another item keeps that item's icon.
        File cached = new File(Util.getCacheThumbnailPath(app, item("p.png").thumb + "?size=m"));
        waitUntil(() -> cached.length() > 0);
        Field manager = MainActivity.class.getDeclaredField("mCloudManager");
        manager.setAccessible(true);
        // A second adapter over the activity's own manager, filled with the same items, so rows
        // can be built and rebound freely.
        CloudAdapter adapter = new CloudAdapter(activity, (DropboxManager) manager.get(activity));
        for (DropboxItemInfo item : adapter().getFeed()) {
            adapter.addItem(item);
        }
        View recycled = adapter.getView(pos("p.png"), null, cloudView());
        // The photo row's view is rebound to x.bin before its thumbnail arrives; its icon at that
        // point is kept for the identity check.
        adapter.getView(pos("x.bin"), recycled, cloudView());
        ImageView recycledIcon = (ImageView) recycled.findViewById(R.id.icon);
        Object fileIcon = recycledIcon.getDrawable();
        ImageView icon = (ImageView) adapter.getView(pos("p.png"), null, cloudView()).findViewById(R.id.icon);
        // The 300x200 photo's "m" thumbnail is 128 wide; the default icon is 48.
        waitUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 128);
        // Gives any late thumbnail load for the rebound row time to post, so the check below
        // catches it overwriting x.bin's icon.
        Thread.sleep(200);
        CloudTestSupport.idleMain();
        assertTrue(recycledIcon.getDrawable() == fileIcon);
    }

    @Test
    public void sortOrdersKeepFoldersFirst() throws Exception {
        write(new File(cloud, "a.bin"), "aaa").setLastModified(1000000000000L);
        write(new File(cloud, "B.bin"), "b").setLastModified(1200000000000L);
        write(new File(cloud, "c.bin"), "cc").setLastModified(1100000000000L);
        new File(cloud, "f").mkdir();
        start();
        // Orders 0 to 5, with the folder first in each: name ascending and descending ignoring
        // case (B sits between a and c), then modification time (a oldest, B newest) ascending and
        // descending, then size (B 1 byte, c 2, a 3) ascending and descending.
        String[] expected = { "f,a.bin,B.bin,c.bin", "f,c.bin,B.bin,a.bin", "f,a.bin,c.bin,B.bin",
                "f,B.bin,c.bin,a.bin", "f,B.bin,c.bin,a.bin", "f,a.bin,c.bin,B.bin" };
        for (int order = 0; order < expected.length; order++) {
            adapter().setSortBy(order);
            assertEquals("order " + order, expected[order], titles());
        }
    }

    @Test
    public void virtualItemsCannotBeDeletedRenamedOrDownloaded() throws Exception {
        write(new File(cloud, "a.bin"), "a");
        start();
        DropboxItemInfo virtual = new DropboxItemInfo();
        virtual.id = "/shared";
        virtual.title = "Shared";
        virtual.type = Util.FILE_TYPE_VIRTUAL;
        // The virtual item is added straight to the adapter; the server knows nothing of it.
        adapter().addItem(virtual);

        longPress("Shared");
        // The item bar leaves out download, delete and rename for a virtual item.
        assertNull(popupRow(R.string.download));
        assertNull(popupRow(R.string.delete));
        assertNull(popupRow(R.string.rename));
        click(R.id.btn_cloud_multi);
        tap("a.bin");
        // The selection still holds Shared from the long press, so delete is refused with a toast,
        // no confirmation is shown, and a.bin survives.
        click(R.id.btn_cloud_delete);
        assertEquals(activity.getString(R.string.msg_error_delete_virtual), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        assertTrue(new File(cloud, "a.bin").exists());
    }

    @Test
    public void notSignedInLeavesThePaneEmpty() throws Exception {
        write(new File(cloud, "a.bin"), "a");
        // Sign-out happens before start; start still returns, because an empty adapter is still
        // attached.
        CloudTestSupport.signOut(app);
        start();
        assertEquals("", titles());
        assertEquals(activity.getString(R.string.not_login), label());
    }

    private Intent nextStarted() throws Exception {
        final Intent[] found = new Intent[1];
        // Each call takes the next started intent off the queue; the one-slot array carries it out
        // of the lambda.
        waitUntil(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }
}
