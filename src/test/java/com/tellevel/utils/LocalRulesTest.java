package com.tellevel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the local pane: listing order, selection across reloads, fallback, mini thumbs. */
@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File make(File dir, String name, int size, long modifiedSec) throws Exception {
        File f = new File(dir, name);
        if (size < 0) {
            f.mkdir();
        } else {
            FileOutputStream out = new FileOutputStream(f);
            out.write(new byte[size]);
            out.close();
        }
        f.setLastModified(modifiedSec * 1000);
        return f;
    }

    private static String names(FolderBrowser fb) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < fb.getCount(); i++) {
            list.add(fb.getFile(i).getName());
        }
        return String.join(",", list);
    }

    // Orders 0-5 as R.array.sort_titles, folders first, names without case.
    @Test
    public void sortOrders() throws Exception {
        File dir = tmp.newFolder();
        make(dir, "c.txt", 30, 1000);
        make(dir, "B.txt", 10, 3000);
        make(dir, "a.txt", 20, 2000);
        make(dir, "Zdir", -1, 4000);
        make(dir, "ydir", -1, 5000);
        FolderBrowser fb = new FolderBrowser(Locale.US);

        String[] expected = {
            "ydir,Zdir,a.txt,B.txt,c.txt",
            "Zdir,ydir,c.txt,B.txt,a.txt",
            "Zdir,ydir,c.txt,a.txt,B.txt",
            "ydir,Zdir,B.txt,a.txt,c.txt",
            "B.txt,a.txt,c.txt",
            "c.txt,a.txt,B.txt",
        };
        for (int order = 0; order < expected.length; order++) {
            fb.setFolder(dir.getPath(), order, false);
            String got = names(fb);
            if (order >= 4) {
                // Folder sizes are up to the file system; only the files are compared.
                got = got.substring(got.indexOf(".txt") - 1);
            }
            assertEquals("order " + order, expected[order], got);
            assertEquals(order, fb.getSortBy());
        }

        // A negative order keeps the current one; setSortBy sorts again.
        fb.setFolder(dir.getPath(), -1, false);
        assertEquals(5, fb.getSortBy());
        fb.setSortBy(0);
        assertEquals(expected[0], names(fb));
    }

    // A reload that keeps the selection follows the files to their new rows; otherwise it is dropped.
    @Test
    public void selectionKeptOrDropped() throws Exception {
        File dir = tmp.newFolder();
        make(dir, "b", 1, 1000);
        make(dir, "c", 1, 1000);
        FolderBrowser fb = new FolderBrowser(Locale.US);
        fb.setFolder(dir.getPath(), 0, false);
        fb.setSelect(1, true);

        make(dir, "a", 1, 1000);
        fb.setFolder(dir.getPath(), -1, true);
        assertEquals("a,b,c", names(fb));
        assertEquals("[2]", fb.getSelection().toString());

        fb.selectAll(true);
        fb.setSortBy(1);
        assertEquals("[]", fb.getSelection().toString());

        fb.setSelect(0, true);
        fb.setFolder(dir.getPath(), -1, false);
        assertEquals("[]", fb.getSelection().toString());
    }

    // A path that cannot be listed falls back to its nearest listable parent, no path to external storage.
    @Test
    public void fallbackFolder() throws Exception {
        File dir = tmp.newFolder();
        File file = make(dir, "f.txt", 1, 1000);
        FolderBrowser fb = new FolderBrowser(Locale.US);

        fb.setFolder(new File(dir, "gone/deeper").getPath(), 0, false);
        assertEquals(dir.getPath(), fb.getLastPath());
        fb.setFolder(file.getPath(), 0, false);
        assertEquals(dir.getPath(), fb.getLastPath());
        assertEquals("f.txt", names(fb));

        Environment.getExternalStorageDirectory().mkdirs();
        fb.setFolder(null, 0, false);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), fb.getLastPath());
    }

    // A record of the mini-thumbnail file: the bytes of its length, or null for another magic or no data.
    @Test
    public void miniThumbRecord() throws Exception {
        Uri uri = Uri.parse("content://media/external/video/media");
        File thumbs = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
        thumbs.mkdirs();
        byte[] jpeg = { 1, 2, 3, 4, 5 };
        RandomAccessFile r = new RandomAccessFile(new File(thumbs, ".thumbdata3-" + uri.hashCode()), "rw");
        r.seek(2 * 10000L);
        r.writeByte(1);
        r.writeLong(77L);
        r.writeInt(jpeg.length);
        r.write(jpeg);
        r.close();

        MiniThumbFile mtf = new MiniThumbFile(uri);
        assertArrayEquals(jpeg, mtf.getMiniThumbFromFile(2, new byte[10000], 77L));
        assertNull(mtf.getMiniThumbFromFile(2, new byte[10000], 78L));
        assertNull(mtf.getMiniThumbFromFile(1, new byte[10000], 0L));
        assertNull(mtf.getMiniThumbFromFile(9, new byte[10000], 77L));
    }
}
