/*
 * Fetches one JPEG thumbnail record by media id from a file of fixed-size records.
 * getMiniThumbFromFile opens the file read-only, reads the 13-byte header at the record's offset,
 * checks the flag, magic and length, then reads exactly length bytes after the header; any
 * mismatch or I/O failure gives null. Each call opens and closes the file, so no state is kept
 * besides the Uri.
 */
package com.tellevel.utils;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the media provider's mini-thumbnail file of one content Uri:
 * &lt;external&gt;/DCIM/.thumbnails/.thumbdata&lt;version&gt;-&lt;hash of the Uri&gt;. The file holds one
 * record of BYTES_PER_MINTHUMB bytes per media id, at id * BYTES_PER_MINTHUMB: a byte that is not
 * 0 when the record holds data, the 8-byte magic, the 4-byte length, then the JPEG bytes.
 */
public class MiniThumbFile {
	private static final String TAG = MiniThumbFile.class.getSimpleName();
	private static final int MINI_THUMB_DATA_FILE_VERSION = 3;
	public static final int BYTES_PER_MINTHUMB = 10000;
	private static final int HEADER_SIZE = 1 + 8 + 4;

	private Uri mUri;

	public MiniThumbFile(Uri uri) {
		mUri = uri;
	}

	private String getFilePath() {
		String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/.thumbnails";
		// Example: with version 3 the name is .thumbdata3- followed by mUri.hashCode().
		return directory + "/.thumbdata" + MINI_THUMB_DATA_FILE_VERSION + "-" + mUri.hashCode();
	}

	/**
	 * Returns the thumbnail of media id, an array of exactly its length (data when that is the
	 * length, a new array otherwise), or null when the file or record is absent, holds no data,
	 * or its magic is not magic.
	 */
	public byte[] getMiniThumbFromFile(long id, byte[] data, long magic) {
		File file = new File(getFilePath());
		if (!file.isFile() || id < 0) {
			return null;
		}

		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(file, "r");
			FileChannel channel = r.getChannel();
			// Computed in long arithmetic: id 3 gives offset 30000, the body starts at 30013 and
			// may be at most 9987 bytes long.
			long pos = id * BYTES_PER_MINTHUMB;

			ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
			// A record past the end of the file reads short and gives null.
			if (channel.read(header, pos) != HEADER_SIZE) {
				return null;
			}
			// flip makes the header readable from its start; the values are read big-endian, the
			// default ByteBuffer order.
			header.flip();
			byte flag = header.get();
			long fileMagic = header.getLong();
			int length = header.getInt();
			if (flag == 0 || fileMagic != magic || length <= 0 || length > BYTES_PER_MINTHUMB - HEADER_SIZE) {
				return null;
			}

			// The caller's buffer is reused only when it already has the exact length; otherwise
			// the returned array is new.
			byte[] result = (data != null && data.length == length) ? data : new byte[length];
			ByteBuffer body = ByteBuffer.wrap(result);
			long at = pos + HEADER_SIZE;
			// FileChannel.read may return fewer bytes than asked, so the body is read in a loop
			// until full; reaching end of file first gives null.
			while (body.hasRemaining()) {
				int n = channel.read(body, at);
				if (n < 0) {
					return null;
				}
				at += n;
			}
			return result;
		} catch (IOException e) {
			Log.d(TAG, e.toString());
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
}
