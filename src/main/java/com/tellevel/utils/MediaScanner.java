/*
 * Asks the Android media scanner to index files, either one path with a MIME type taken from its
 * extension or a queue of video, audio and image paths. connect() opens a new
 * MediaScannerConnection, and its callback onMediaScannerConnected acts on mTaskType: it scans the
 * single path or calls scanNext to submit every queued path not yet sent. onScanCompleted removes
 * each finished path, submits any still pending, disconnects once the queue is empty, and tells
 * the optional Handler how many remain. The queue is guarded by synchronizing on this, and
 * mTaskType is shared, so the most recent scan call decides how later callbacks behave.
 */
package com.tellevel.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private static final String TAG = MediaScanner.class.getSimpleName();
	/**
	 * Task kinds stored in mTaskType and read by both scanner callbacks.
	 */
	private static final int SCAN_A_FILE = 1;
	private static final int SCAN_FILES = 2;
	/**
	 * Message codes for the Handler; onScanCompleted sends MSG_SCAN_NEXT with the remaining queue
	 * size as arg2.
	 */
	public static final int MSG_SCAN_START = 1003;
	public static final int MSG_SCAN_NEXT = 1004;
	public static final int MSG_SCAN_NO_FILE = 1005;
	public static final int MSG_SCAN_PROGRESS_HIDE = 1006;

	private Handler mHandler = null;
	/**
	 * Maps each queued path to whether it has been handed to the scanner; an entry is removed once
	 * its scan completes, with a URI or, when the scanner could not index it, without one.
	 */
	private HashMap<String, Boolean> mPathList = new HashMap<String, Boolean>();
	private MediaScannerConnection mConnection;
	private Context mContext;
	private String mPath;
	private String mMimeType;
	private int mTaskType;

	public MediaScanner(Context srcContext) {
		mContext = srcContext;
	}

	public MediaScanner(Context srcContext, Handler handler) {
		mContext = srcContext;
		mHandler = handler;
	}

	/**
	 * lastIndexOf takes only the final extension, so "clip.tar.mp4" looks up "mp4"; a path without
	 * a dot yields null, and a trailing dot looks up an empty extension.
	 */
	public static String getMimeTypeFromPath(String path) {
		String mimeType = null;

		if (path != null) {
			int dotindex = path.lastIndexOf(".");

			if (dotindex >= 0) {
				String extension = path.substring(dotindex + 1);

				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						extension);
			}
		}

		return mimeType;
	}

	/**
	 * Connecting is asynchronous, so the file is only scanned in onMediaScannerConnected; a second
	 * call before then replaces mPath.
	 */
	public void scan(String path) {
		mPath = path;
		mMimeType = getMimeTypeFromPath(path);
		mTaskType = SCAN_A_FILE;

		this.connect();
	}

	public void addScanFile(String path) {
		synchronized (this) {
			if (path != null && mPathList != null) {
				String mimeType = Util.chooseMimeTypeFromFilename(path);

				// Paths of any other type, or with no known type, are ignored without being
				// queued.
				if (mimeType != null && (mimeType.toLowerCase().startsWith("video/")
					|| mimeType.toLowerCase().startsWith("audio/")
					|| mimeType.toLowerCase().startsWith("image/"))) {
					mTaskType = SCAN_FILES;
					mPathList.put(path, false);

					// The first entry opens a connection whose callback submits everything
					// pending; later entries are submitted at once through scanNext.
					if (mConnection == null || mPathList.size() == 1) {
						this.connect();
					}
					else {
						if (mPathList.size() > 1) {
							this.scanNext();
						}
					}
				}
			}
		}
	}

	public void scanFiles() {
		synchronized (this) {
			if (mPathList.size() > 0) {
				mTaskType = SCAN_FILES;
				this.connect();
			}
		}
	}

	private void scanNext() {

		synchronized (this) {
			if (mPathList != null) {
				try {
					// While the connection is still binding nothing is sent, and entries stay
					// false until a later scanNext picks them up.
					if (mConnection.isConnected()) {
						Set<Map.Entry<String, Boolean>> set = mPathList.entrySet();
						Iterator<Map.Entry<String, Boolean>> it = set
								.iterator();

						// Submit every path that has not been sent to the scanner yet
						while (it.hasNext()) {
							Map.Entry<String, Boolean> m = it.next();
							String path = m.getKey();
							boolean bSent = m.getValue();

							if (bSent == false) {
								mConnection.scanFile(path, null);
								// Replacing the value of an existing key does not change the map's
								// structure, so the entrySet iterator keeps working.
								mPathList.put(path, true);
							}
						}
					}
				} catch (IllegalStateException e) {
					if (e != null) {
						Log.e(TAG, e.toString());
					}
					this.disconnect();
				}
			}
		}
	}

	public void disconnect() {
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.disconnect();
			// The field is cleared only when the connection was connected; an unconnected one
			// stays in place.
			mConnection = null;
		}
	}

	public void connect() {
		// A connection still bound from an earlier scan is released before it is replaced.
		this.disconnect();
		mConnection = new MediaScannerConnection(mContext, this);

		if (!mConnection.isConnected()) {
			mConnection.connect();
		}
	}

	public boolean isSanning() {
		boolean bRet = false;

		if (mConnection != null && mConnection.isConnected()) {
			synchronized (this) {
				if (mPathList.size() > 0) {
					bRet = true;
				} else {
					bRet = false;
				}
			}
		}

		return bRet;
	}

	@Override
	public void onMediaScannerConnected() {
		if (mConnection != null) {
			switch (mTaskType) {
			case SCAN_A_FILE:
				if (mPath != null) {
					mConnection.scanFile(mPath, mMimeType);
				}
				break;
			case SCAN_FILES:
				this.scanNext();
				break;
			}
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		synchronized (this) {
			if (mConnection != null) {
				try {
					switch (mTaskType) {
					case SCAN_A_FILE:
						mConnection.disconnect();
						break;
					case SCAN_FILES:
						if (mPathList == null) {
							break;
						}

						// Only a key equal to the reported path is removed.
						mPathList.remove(path);

						if (mPathList.size() > 0) {
							this.scanNext();
						} else {
							mConnection.disconnect();
						}

						if (mHandler != null) {
							// With three paths queued, the first completion sends arg2 = 2 and the
							// last sends 0.
							mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_NEXT, 0, mPathList.size()));
						}

						break;
					}
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}

	}

}
