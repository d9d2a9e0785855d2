/*
 * Runs a one-folder cloud listing behind a cancelable progress dialog. onStart starts the worker
 * thread. scan checks or refreshes the session, sets the manager's current folder and fetches the
 * folder's metadata as JSON, which readContents turns into DropboxItemInfo rows. Whatever the
 * outcome, scan posts fillAdapter to the handler, so the adapter is only touched on that thread.
 * The flag mbCancel is the only link between a cancel and the worker.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.utils.Util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one cloud folder into the cloud adapter while a progress dialog shows. The listing runs on
 * its own thread once the dialog is shown; the rows are put into the adapter on the caller's
 * handler thread and the dialog then dismisses itself, so the caller's dismiss listener sees the
 * new rows and the new current folder. Without a session the adapter is left empty.
 */
public class ScanDialog extends ProgressDialog {
	private static final String TAG = ScanDialog.class.getSimpleName();
	/** The format of "modified" in the metadata replies, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
	private static final String MODIFIED_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	private Activity mActivity;
	private Handler mHandler;
	private DropboxManager mCloudManager;
	private CloudAdapter mCloudAdapter;
	private int mTopFolderType;
	private String mPathId;
	private Thread mScanThread;
	/**
	 * Volatile because the UI thread sets it and the scan thread reads it.
	 */
	private volatile boolean mbCancel = false;

	public ScanDialog(Activity activity, Handler handler, DropboxManager cm, CloudAdapter adapter, int topFolderType, String pathId) {
		super(activity);
		mActivity = activity;
		mHandler = handler;
		mCloudManager = cm;
		mCloudAdapter = adapter;
		mTopFolderType = topFolderType;
		mPathId = pathId;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setMessage(activity.getString(R.string.msg_get_information));
		setIndeterminate(true);
		setCancelable(true);
		// Backing out keeps the rows the adapter had; the owner's dismiss listener still runs.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				doCancel();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the dialog is shown; the null check limits each dialog to one
		// scan.
		if (mScanThread == null) {
			mScanThread = new Thread(new Runnable() {
				@Override
				public void run() {
					scan();
				}
			}, TAG);
			mScanThread.start();
		}
	}

	/**
	 * After this the listing, if still running, is dropped: the adapter and the dialog are left
	 * alone.
	 */
	public void doCancel() {
		mbCancel = true;
	}

	private void scan() {
		ArrayList<DropboxItemInfo> items = null;
		try {
			// refreshToken is tried only when isSessionValid fails.
			if ((mCloudManager.isSessionValid(mActivity) || mCloudManager.refreshToken(mActivity)) && !mbCancel) {
				// The current folder is changed before the fetch, even if the fetch then fails or
				// is cancelled.
				mCloudManager.setCurrentFolder(mTopFolderType, mPathId);
				String folderId = mCloudManager.getCurrentFolderID();
				if (!mbCancel && folderId != null) {
					JSONObject folder = mCloudManager.getJSONData(DropboxManager.CLOUD_COMMAND_METADATA + folderId);
					if (folder != null) {
						items = readContents(folder);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a JSON error from readContents, leaves items null, so the
			// adapter is emptied.
			Log.e(TAG, "scan: " + e.getMessage(), e);
		} finally {
			// Posted from finally, so the dialog is dismissed even after an exception.
			final ArrayList<DropboxItemInfo> result = items;
			// A Runnable, not a message: the owner's handler only knows its own message codes.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					fillAdapter(result);
				}
			});
		}
	}

	private void fillAdapter(ArrayList<DropboxItemInfo> items) {
		// A cancelled scan changes nothing and does not dismiss, because the cancel already closed
		// the dialog.
		if (mbCancel) {
			return;
		}
		mCloudAdapter.clear();
		if (items != null) {
			for (DropboxItemInfo item : items) {
				mCloudAdapter.addItem(item);
			}
		}
		try {
			dismiss();
		} catch (IllegalArgumentException e) {
			// The window went away with its activity.
			Log.d(TAG, e.toString());
		}
	}

	private ArrayList<DropboxItemInfo> readContents(JSONObject folder) throws JSONException {
		ArrayList<DropboxItemInfo> items = new ArrayList<DropboxItemInfo>();
		// optJSONArray returns null when contents is absent or not an array, which gives an empty
		// list.
		JSONArray contents = folder.optJSONArray("contents");
		if (contents == null) {
			return items;
		}
		// One formatter per scan, since SimpleDateFormat keeps parse state. Locale.US keeps
		// English day and month names parseable.
		SimpleDateFormat dateFormat = new SimpleDateFormat(MODIFIED_FORMAT, Locale.US);
		// A cancel ends the loop with the rows read so far, which fillAdapter then drops.
		for (int i = 0; i < contents.length() && !mbCancel; i++) {
			JSONObject file = contents.getJSONObject(i);
			String path = file.getString("path");
			String name = new File(path).getName();

			DropboxItemInfo item = new DropboxItemInfo();
			// The full cloud path is the id, and its last segment is the title.
			item.id = path;
			item.title = name;
			if (file.optBoolean("is_dir", false)) {
				item.type = Util.FILE_TYPE_FOLDER;
			} else {
				// A JSON null becomes a real null here, because optString would return the text
				// null.
				item.type = getFileType(name, file.isNull("mime_type") ? null : file.optString("mime_type"));
			}
			item.size = file.optLong("bytes", 0);
			// Absent, null, empty or unparseable values all give 0.
			item.updated = parseModified(dateFormat, file.isNull("modified") ? null : file.optString("modified"));
			if (file.optBoolean("thumb_exists", false)) {
				item.thumb = DropboxUtil.buildURL("api-content.dropbox.com", 1, DropboxManager.CLOUD_COMMAND_THUMBNAIL + path, null);
			} else {
				item.thumb = null;
			}
			item.topfoldertype = mTopFolderType;
			items.add(item);
		}
		return items;
	}

	/**
	 * Media types by MIME type (the server's, else the one of the name), documents by the name,
	 * anything else is a plain file.
	 */
	private static int getFileType(String name, String mimeType) {
		// An empty or missing server type falls back to Util's type for the name. Only the leading
		// top-level word is tested below.
		if (mimeType == null || mimeType.length() == 0) {
			mimeType = Util.chooseMimeTypeFromFilename(name);
		}
		if (mimeType != null) {
			if (mimeType.startsWith("image")) {
				return Util.FILE_TYPE_PHOTO;
			} else if (mimeType.startsWith("video")) {
				return Util.FILE_TYPE_VIDEO;
			} else if (mimeType.startsWith("audio")) {
				return Util.FILE_TYPE_AUDIO;
			}
		}
		// A document type by the name, else a plain file.
		return DropboxUtil.acceptWebViewFileType(name);
	}

	private static long parseModified(SimpleDateFormat dateFormat, String modified) {
		if (modified == null || modified.length() == 0) {
			return 0;
		}
		try {
			// getTime gives epoch milliseconds, with the Z offset applied.
			return dateFormat.parse(modified).getTime();
		} catch (ParseException e) {
			Log.d(TAG, "modified: " + modified);
			return 0;
		}
	}
}
