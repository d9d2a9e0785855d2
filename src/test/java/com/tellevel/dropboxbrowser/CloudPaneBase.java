/*
 * Drives MainActivity through Robolectric the way a user would, for the cloud-pane tests that
 * extend this class. start builds and resumes the activity, advances the main looper past the
 * first scan and waits until the cloud view has an adapter. The helpers then find rows by title
 * through the adapter's feed and simulate taps, long presses, button clicks, menu items, popup
 * rows and dialog buttons. Each of these idles the main looper so that posted work has run before
 * the test asserts. The controller and activity fields are shared state: start must run before any
 * helper, and a test that recreates the activity must reread the activity field.
 */
package com.tellevel.dropboxbrowser;

import static com.tellevel.CloudTestSupport.findText;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevel.CloudTestSupport;
import com.tellevel.dropbox.DropboxItemInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity against the stand-in server, driven as a user drives it. */
abstract class CloudPaneBase extends CloudTestSupport {

    /**
     * Kept so a test can recreate the activity; after a recreate the activity field must be taken
     * from it again.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the main screen and waits for the first listing (500 ms after the start). */
    void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Advances the main looper 600 ms, past the 500 ms delay noted above, so the first listing
        // has begun before waitScan starts polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitScan();
        // Drops what the start opened (the update notes), so tests see only what they start.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /** The scan dialog detaches the cloud views; its dismissal attaches them again. */
    void waitScan() throws Exception {
        // Goes through the static helper below, so this wait is capped at 15000 ms like every
        // other wait in these tests.
        waitUntil(() -> cloudView().getAdapter() != null);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        CloudTestSupport.waitUntil(condition, 15000);
    }

    /** The list or the grid, whichever holds the adapter (an empty one hides itself). */
    AbsListView cloudView() {
        AbsListView grid = (AbsListView) activity.findViewById(R.id.cloudgrid);
        // The grid is checked first; if it has no adapter the list view is returned unchecked, so
        // during a scan the result can be a view whose adapter is null.
        return grid.getAdapter() != null ? grid : (AbsListView) activity.findViewById(R.id.cloudlistview);
    }

    CloudAdapter adapter() throws Exception {
        // Reads the private adapter field by reflection; if that field is renamed in MainActivity,
        // every helper built on adapter() fails.
        Field f = MainActivity.class.getDeclaredField("mCloudAdapter");
        f.setAccessible(true);
        return (CloudAdapter) f.get(activity);
    }

    String titles() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (DropboxItemInfo item : adapter().getFeed()) {
            // Joins titles in feed order with bare commas, e.g. "docs,a.txt", so a test can
            // compare a whole listing as one string.
            sb.append(sb.length() > 0 ? "," : "").append(item.title);
        }
        return sb.toString();
    }

    String selection() throws Exception {
        // Copies and sorts the positions so the text does not depend on the adapter's iteration
        // order; positions 2 and 0 give "[0, 2]".
        ArrayList<Integer> list = new ArrayList<Integer>(adapter().getSelection());
        Collections.sort(list);
        return list.toString();
    }

    int pos(String title) throws Exception {
        int i = 0;
        for (DropboxItemInfo item : adapter().getFeed()) {
            if (item.title.equals(title)) {
                return i;
            }
            i++;
        }
        // Only reached when no title matches; the message lists the current feed. With duplicate
        // titles the first match wins.
        throw new AssertionError(title + " not in " + titles());
    }

    DropboxItemInfo item(String title) throws Exception {
        return adapter().getFeed().get(pos(title));
    }

    String label() {
        return ((TextView) activity.findViewById(R.id.text_position_cp)).getText().toString();
    }

    void tap(String title) throws Exception {
        int p = pos(title);
        AbsListView v = cloudView();
        // Builds a fresh row for position p and passes p as both position and id, as the
        // item-click listener expects to receive them.
        v.performItemClick(v.getAdapter().getView(p, null, v), p, p);
        CloudTestSupport.idleMain();
    }

    static void tap(AbsListView v, int p) {
        // Takes the view and position directly, for views other than the cloud pane or when no
        // title lookup is wanted.
        v.performItemClick(v.getAdapter().getView(p, null, v), p, p);
        CloudTestSupport.idleMain();
    }

    void longPress(String title) throws Exception {
        int p = pos(title);
        AbsListView v = cloudView();
        // Calls the long-click listener directly, passing the list as both parent and clicked
        // view; its return value is ignored.
        v.getOnItemLongClickListener().onItemLongClick(v, v, p, p);
        CloudTestSupport.idleMain();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        CloudTestSupport.idleMain();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        CloudTestSupport.idleMain();
    }

    /** The row of the latest popup (item bar or pane menu) with this title, or null. */
    View popupRow(int titleId) {
        // Searches the latest popup window for a view whose text is the localized title; a null
        // result lets tests assert that an action is not offered.
        return findText(shadowOf(app).getLatestPopupWindow().getContentView(), activity.getString(titleId));
    }

    void popup(int titleId) {
        View row = popupRow(titleId);
        // Uses the title string as the failure message, so a missing popup entry is named.
        assertNotNull(activity.getString(titleId), row);
        row.performClick();
        CloudTestSupport.idleMain();
    }

    static Dialog dialog() {
        // The latest dialog, whether or not it is still showing.
        return ShadowDialog.getLatestDialog();
    }

    static void dialogClick(int id) {
        dialog().findViewById(id).performClick();
        CloudTestSupport.idleMain();
    }

    /**
     * Sets the input of the latest dialog without idling; the OK click that usually follows does
     * the idling.
     */
    static void edit(String text) {
        ((EditText) dialog().findViewById(R.id.edit_input)).setText(text);
    }

    static <T extends Dialog> T waitDialog(Class<T> cls) throws Exception {
        // Polls until the latest dialog has the requested class and is showing, then returns it
        // cast to that class.
        waitUntil(() -> cls.isInstance(dialog()) && dialog().isShowing());
        return cls.cast(dialog());
    }

}
