package com.tellevel.dropboxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.tellevel.CloudTestSupport;
import com.tellevel.dropbox.provider.ProviderConstants;
import com.tellevel.standin.DropboxStandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Share to the cloud from another app (SendToActivity), and its app-data rule. */
@RunWith(RobolectricTestRunner.class)
public class SendToActivityTest {

    /** The media store of another app: rows _id, title, _data (the file). */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Set by the test before the provider is registered; `paths[id - 1]` is the file for row
         * `id`.
         */
        static String[] paths = new String[0];

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The id is the URI's last segment; for example ".../media/2" yields id 2, title
            // "photo2" and `paths[1]`.
            int id = Integer.parseInt(uri.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "_data"});
            c.addRow(new Object[] {id, "photo" + id, paths[id - 1]});
            return c;
        }
        /**
         * Every URI reports image/jpeg.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DropboxStandInServer server;
    private File cloud;

    @Before
    public void setUp() throws Exception {
        cloud = tmp.newFolder("cloud");
        server = CloudTestSupport.startServer(cloud);
        CloudTestSupport.signIn(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
        CloudTestSupport.signOut(app);
    }

    /**
     * Writes "shared " plus the name, so the uploaded bytes can be matched exactly.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(("shared " + name).getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static SendToActivity share(Uri... uris) {
        Intent intent;
        // A single URI goes in EXTRA_STREAM as one parcelable; several go in as an ArrayList under
        // the multiple action.
        if (uris.length == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0]);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uris)));
        }
        SendToActivity send = Robolectric.buildActivity(SendToActivity.class, intent).setup().get();
        CloudTestSupport.idleMain();
        return send;
    }

    private static String text(SendToActivity send, int id) {
        return ((TextView) send.findViewById(id)).getText().toString();
    }

    private static void uploadAndWaitForClose(final SendToActivity send) throws Exception {
        send.findViewById(R.id.dialog_ok).performClick();
        // The upload ends by finishing the screen, so the test polls `isFinishing` for up to 15 s.
        CloudTestSupport.waitUntil(send::isFinishing, 15000);
    }

    private TreeSet<String> queuedPaths(String cloudId) {
        TreeSet<String> paths = new TreeSet<String>();
        // Reads the `fullpath` of each queued upload whose `cloudId` matches; the TreeSet makes
        // the comparison independent of row order.
        try (Cursor c = app.getContentResolver().query(ProviderConstants.CONTENT_URI_UPLOAD,
                new String[] {"fullpath"}, "cloudId = ?", new String[] {cloudId}, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    @Test
    public void aSharedFileIsUploadedDirectlyAndTheScreenCloses() throws Exception {
        // With "trans_mode" off, the file goes straight to the server instead of into the queue.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trans_mode", false).commit();
        File note = file(new File(Environment.getExternalStorageDirectory(), "Notes"), "note.txt");

        SendToActivity send = share(Uri.fromFile(note));
        assertEquals("note.txt", text(send, R.id.send_title));
        // With no share folder stored, the target shows as "dropbox".
        assertEquals("dropbox", text(send, R.id.foldername_value));
        uploadAndWaitForClose(send);

        assertEquals("shared note.txt", new String(Files.readAllBytes(new File(cloud, "note.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void sharedMediaIsQueuedIntoTheShareFolderAndTheScreenCloses() throws Exception {
        // Both the name and the id are stored; the id "/Shared" is what the queue rows carry as
        // `cloudId`.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("share_folder", "Shared").putString("share_folder_id", "/Shared").commit();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM");
        MediaStoreStandIn.paths = new String[] {
                file(camera, "one.jpg").getPath(), file(camera, "two.jpg").getPath()};
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

        SendToActivity send = share(Uri.parse("content://media/external/images/media/1"),
                Uri.parse("content://media/external/images/media/2"));
        // The title is formatted with the first item's title, "photo1", and 1, for this two-item
        // share.
        assertEquals(String.format(app.getString(R.string.desc_upload_multi), "photo1", 1),
                text(send, R.id.send_title));
        assertEquals("Shared", text(send, R.id.foldername_value));
        uploadAndWaitForClose(send);

        // With "trans_mode" not stored, both files are queued under the share folder's id.
        assertEquals(new TreeSet<String>(Arrays.asList(MediaStoreStandIn.paths)), queuedPaths("/Shared"));
    }

    @Test
    public void notSignedInSaysSoAndKeepsUploadDisabled() throws Exception {
        // Signing out before the share leaves the screen with its need-login message, OK disabled,
        // and still open.
        CloudTestSupport.signOut(app);
        SendToActivity send = share(Uri.fromFile(file(tmp.getRoot(), "a.txt")));

        assertEquals(app.getString(R.string.msg_cloud_need_login), text(send, R.id.send_title));
        assertFalse(send.findViewById(R.id.dialog_ok).isEnabled());
        assertFalse(send.isFinishing());
    }

    @Test
    public void filesInsideTheAppDataDirAreNeverUploaded() throws Exception {
        String dataDir = app.getApplicationInfo().dataDir;
        // `inside` lies under the app's data directory.
        File inside = file(new File(dataDir, "files"), "secret.txt");
        // `sibling` sits in a folder whose path starts with the data directory's path but lies
        // outside it.
        File sibling = file(new File(dataDir + "x"), "open.txt");
        // `viaDots` steps out through "..", back into the data directory and onto `inside`'s file,
        // so only a normalised path check catches it.
        File viaDots = new File(dataDir + "x/../" + new File(dataDir).getName() + "/files/secret.txt");

        SendToActivity send = share(Uri.fromFile(inside), Uri.fromFile(sibling), Uri.fromFile(viaDots));
        uploadAndWaitForClose(send);
        // Only the sibling is queued, and it goes under "/" because no share folder is set.
        assertEquals(new TreeSet<String>(Arrays.asList(sibling.getPath())), queuedPaths("/"));

        // Nothing left to upload: the screen says so and closes.
        send = share(Uri.fromFile(inside));
        // No waiting is needed: with nothing to upload, OK finishes the screen at once and shows
        // `msg_no_file`.
        send.findViewById(R.id.dialog_ok).performClick();
        assertTrue(send.isFinishing());
        assertEquals(app.getString(R.string.msg_no_file), ShadowToast.getTextOfLatestToast());
    }
}
