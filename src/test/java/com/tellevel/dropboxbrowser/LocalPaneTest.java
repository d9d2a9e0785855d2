/*
 * Robolectric tests of MainActivity's local pane, working on real files under the emulated
 * external storage directory. `setUp` creates that directory, and `file` seeds it with zero-filled
 * files. `start` builds the activity and idles the main looper. The read helpers go through
 * whichever of the list or grid is visible, so they work in both view modes. The input helpers
 * fire the real click and long-click listeners and then idle the main looper so posted work runs
 * before the asserts. The tests cover browsing and the "lastpath" preference, sorting and view
 * mode, selection, delete, new folder, rename and opening a file.
 */
package com.tellevel.dropboxbrowser;

import static com.tellevel.CloudTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevel.CloudTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The local pane of MainActivity, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class LocalPaneTest {

    private Application app;
    private File ext;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The path is made absolute so that `ext.getPath()` can be compared with the path label
        // and the stored "lastpath".
        ext = Environment.getExternalStorageDirectory().getAbsoluteFile();
        ext.mkdirs();
    }

    /**
     * Creates any missing parent folders and writes `size` zero bytes. A size of 1 lets
     * `renameFailures` check that the untouched file still has length 1.
     */
    private File file(String name, int size) throws Exception {
        File f = new File(ext, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        CloudTestSupport.idleMain();
    }

    /**
     * Whichever of the list or grid is visible is the live view; after a switch to grid mode the
     * list is GONE and the grid is used.
     */
    private AbsListView view() {
        View list = activity.findViewById(R.id.locallistview);
        return (AbsListView) (list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.localgrid));
    }

    private FileListAdapter adapter() {
        return (FileListAdapter) view().getAdapter();
    }

    /**
     * Joins the adapter's file names in display order, for example "z,a.txt,b.txt".
     */
    private String names() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter().getCount(); i++) {
            sb.append(i > 0 ? "," : "").append(((File) adapter().getItem(i)).getName());
        }
        return sb.toString();
    }

    /**
     * Fails the test with the names actually shown when `name` is absent, rather than returning a
     * bad index.
     */
    private int pos(String name) {
        for (int i = 0; i < adapter().getCount(); i++) {
            if (((File) adapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + names());
    }

    private String selection() {
        // The selection is sorted, so the text such as "[0, 1]" does not depend on the set's
        // iteration order.
        List<Integer> list = new ArrayList<Integer>(adapter().getSelection());
        Collections.sort(list);
        return list.toString();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.text_position_lp)).getText().toString();
    }

    private void tap(String name) {
        int p = pos(name);
        // Builds a fresh row view for the click and passes the position as the item id too.
        view().performItemClick(adapter().getView(p, null, view()), p, p);
        CloudTestSupport.idleMain();
    }

    private void longPress(String name) {
        int p = pos(name);
        // The long-click listener is called directly, with the pane view standing in for the item
        // view.
        view().getOnItemLongClickListener().onItemLongClick(view(), view(), p, p);
        CloudTestSupport.idleMain();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        CloudTestSupport.idleMain();
    }

    /** Taps the row with this title in the latest popup (item bar or pane menu). */
    private void popup(int titleId) {
        // Looks through the popup's content for the view whose text is the title. A missing row
        // fails the test with that title as the message.
        View row = findText(shadowOf(app).getLatestPopupWindow().getContentView(), activity.getString(titleId));
        assertNotNull(activity.getString(titleId), row);
        row.performClick();
        CloudTestSupport.idleMain();
    }

    /** Types text into the latest edit dialog and presses OK. */
    private void editOk(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_input)).setText(text);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        CloudTestSupport.idleMain();
    }

    private String lastPath() {
        // Reads the folder the pane stores as "lastpath", or null if none is stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("lastpath", null);
    }

    // Open a folder, go up, reload on return, and start again in "lastpath".
    @Test
    public void browsePhone() throws Exception {
        file("Music/song.mp3", 10);
        start();
        // A fresh start with nothing stored opens the storage root.
        assertEquals(ext.getPath(), label());
        assertEquals("Music", names());

        tap("Music");
        String music = new File(ext, "Music").getPath();
        assertEquals(music, label());
        assertEquals(music, lastPath());
        assertEquals("song.mp3", names());

        click(R.id.btn_local_up);
        assertEquals(ext.getPath(), label());
        assertEquals(ext.getPath(), lastPath());

        file("new.txt", 1);
        // Pausing and resuming reloads the pane, so the newly written `new.txt` appears.
        controller.pause().resume();
        assertEquals("Music,new.txt", names());

        tap("Music");
        // The activity is destroyed and a new one is built, which must reopen the stored folder
        // `Music`.
        controller.pause().stop().destroy();
        start();
        assertEquals(music, label());
        assertEquals("song.mp3", names());
    }

    // Sort through the pane menu's sort dialog, then switch to the grid view.
    @Test
    public void sortAndViewMode() throws Exception {
        file("a.txt", 1);
        file("b.txt", 1);
        new File(ext, "z").mkdir();
        start();
        // Folders come before files, and the files are sorted by name.
        assertEquals("z,a.txt,b.txt", names());

        click(R.id.btn_local_menu);
        popup(R.string.sort_title);
        // Picking sort item 1 reverses the file order and stores "1" under "local_sort".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        CloudTestSupport.idleMain();
        assertEquals("z,b.txt,a.txt", names());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("local_sort", null));

        click(R.id.btn_local_menu);
        popup(R.string.viewmode_grid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.localgrid).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.locallistview).getVisibility());
        // The grid keeps the chosen order, and the mode is stored as `view_mode_local` false.
        assertEquals("z,b.txt,a.txt", names());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("view_mode_local", true));
    }

    // A long press selects one item, multi-select taps toggle, the menu selects all or none.
    @Test
    public void select() throws Exception {
        file("a", 1);
        file("b", 1);
        file("c", 1);
        start();

        longPress("a");
        // Outside multi-select a long press replaces the selection, so only `b` (row 1) remains.
        longPress("b");
        assertEquals("[1]", selection());

        click(R.id.btn_local_multi);
        // In multi-select mode a tap toggles: `a` is added, and the next tap on `b` removes it.
        tap("a");
        assertEquals("[0, 1]", selection());
        tap("b");
        assertEquals("[0]", selection());

        click(R.id.btn_local_menu);
        popup(R.string.select_all);
        assertEquals("[0, 1, 2]", selection());
        click(R.id.btn_local_menu);
        popup(R.string.unselect_all);
        assertEquals("[]", selection());
    }

    // The delete button, confirmed, removes the selected file and folder (with content).
    @Test
    public void deleteLocalItems() throws Exception {
        file("a.txt", 1);
        file("d/x.txt", 1);
        file("c.txt", 1);
        start();

        click(R.id.btn_local_multi);
        tap("a.txt");
        tap("d");
        click(R.id.btn_local_delete);
        // The delete runs after confirmation and the pane updates later, so the test polls the
        // names for up to 10 s.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        CloudTestSupport.waitUntil(() -> "c.txt".equals(names()), 10000);
        assertFalse(new File(ext, "a.txt").exists());
        assertFalse(new File(ext, "d").exists());
    }

    // The pane menu's new folder makes the folder and lists it; an existing name fails.
    @Test
    public void newLocalFolder() throws Exception {
        file("a.txt", 1);
        start();

        click(R.id.btn_local_menu);
        popup(R.string.create_folder);
        editOk("Docs");
        assertTrue(new File(ext, "Docs").isDirectory());
        assertEquals("Docs,a.txt", names());

        // The method returns false for a name that already exists, for an empty name and for a
        // name whose parent folder is missing.
        assertFalse(activity.createLocalFoderFunction("Docs"));
        assertFalse(activity.createLocalFoderFunction(""));
        assertFalse(activity.createLocalFoderFunction("none/sub"));
    }

    // The item bar's rename offers the name without its extension and keeps the extension.
    @Test
    public void renameLocalItem() throws Exception {
        file("a.txt", 1);
        file("c.txt", 1);
        start();

        longPress("a.txt");
        popup(R.string.rename);
        // The edit box offers "a" for `a.txt`; entering "b" yields `b.txt`.
        assertEquals("a", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_input)).getText().toString());
        editOk("b");
        CloudTestSupport.waitUntil(() -> "b.txt,c.txt".equals(names()), 10000);
        assertFalse(new File(ext, "a.txt").exists());
    }

    // A rename the file system refuses (a file onto a folder's name) shows the failure toast.
    @Test
    public void renameFailures() throws Exception {
        file("a.txt", 1);
        new File(ext, "c.txt").mkdir();
        start();

        longPress("a.txt");
        popup(R.string.rename);
        // Renaming to "c" aims at `c.txt`, which is a folder, so the rename fails.
        editOk("c");
        CloudTestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(activity.getString(R.string.msg_fail_rename), ShadowToast.getTextOfLatestToast());
        // The failed rename leaves both the file (length 1) and the folder in place.
        assertEquals(1, new File(ext, "a.txt").length());
        assertTrue(new File(ext, "c.txt").isDirectory());
    }

    // A tapped .apk asks to install it, another file opens in its viewer.
    @Test
    public void openLocalItem() throws Exception {
        File apk = file("app.apk", 1);
        File text = file("note.txt", 1);
        start();

        tap("app.apk");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // An .apk gets the package-archive type, which asks to install it.
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(apk), intent.getData());

        tap("note.txt");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(text), intent.getData());
        // For `note.txt` the type given is text/plain.
        assertEquals("text/plain", intent.getType());
        // Each tap starts exactly one activity, so none is left over.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
