/*
 * Receives files shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE, shows a
 * preview and the target folder, and starts an upload through mCloudManager. onCreate collects the
 * shared URIs into mUri, wires the buttons and calls updateInfo, which classifies the first URI
 * into mMediaType. uploadTo later relies on that type to turn every URI into a local File and
 * hands the files to UploadAddTask or UploadAsyncTask. The target folder comes from the default
 * shared preferences keys share_folder and share_folder_id. A broadcast on the registered action
 * with type upload or upload_add closes the activity.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendToActivity extends Activity {

	private static final String TAG = SendToActivity.class.getSimpleName();

	private ArrayList<Uri> mUri = new ArrayList<Uri>();
	/**
	 * Set in updateInfo from the first URI only, then applied to every URI in uploadTo; it stays 0
	 * when that URI fits none of the cases, and then the upload button is disabled.
	 */
	private int mMediaType = 0; // 1:image, 2:video, 3:file
	private ImageView mPreview;
	private TextView mTitle;
	private DropboxManager mCloudManager;
	private TextView mFolderName;
	private ImageButton mBtnCallMain;
	private Button mBtnUpload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sendtoview);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		// A single share adds one URI to the list, while a multiple share replaces the whole list
		// with the one from the extras, which is why updateInfo checks mUri for null.
		if (Intent.ACTION_SEND.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				try {
					Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
					mUri.add(uri);
				} catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				try {
					mUri = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
				} catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}
		}
		mCloudManager = DropboxManager.getInstance();
		mPreview = (ImageView) findViewById(R.id.imagepreview);
		mTitle = (TextView) findViewById(R.id.send_title);
		mFolderName = (TextView) findViewById(R.id.foldername_value);
		mBtnCallMain = (ImageButton)findViewById(R.id.btn_set_share);
		mBtnCallMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callMain();
			}
		});
		
		mBtnUpload = (Button) findViewById(R.id.dialog_ok);
		mBtnUpload.setOnClickListener(new View.OnClickListener() {					
			public void onClick(View v) {
				uploadTo();
			}
		});		
		Button btnCancel = (Button) findViewById(R.id.dialog_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {					
			public void onClick(View v) {
				finish();
			}
		});		
		// Must come after the view lookups above, since updateInfo writes to mFolderName, mTitle,
		// mPreview and mBtnUpload.
		updateInfo();

		// Broadcasts on this action reach doHandleSkydriveMessage; onDestroy unregisters the
		// receiver, pairing it with this registration.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("bolero.intent.action.SKYDRIVEMESSAGE");
		registerReceiver(mSkyDriveReceiver, intentfilter);
	}

	@Override
	protected void onDestroy() {
		if (mSkyDriveReceiver != null) {
			unregisterReceiver(mSkyDriveReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The tracker calls are wrapped so that a StackOverflowError or VerifyError is only logged
		// and does not end the activity; onStop does the same.
		try {
			EasyTracker.getInstance(this).activityStart(this);
		} catch (StackOverflowError e) {
			Log.d(TAG, e.getMessage());
		} catch (VerifyError e) {
			Log.d(TAG, e.getMessage());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (StackOverflowError e) {
			Log.d(TAG, e.getMessage());
		} catch (VerifyError e) {
			Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Upload is offered only when mCloudManager reports a login; otherwise the title shows a login
	 * message and the upload button is disabled. With no URIs at all, a toast is shown and the
	 * activity finishes.
	 */
	private void updateInfo() {
		if (mCloudManager.isLogined(this)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String shareFolder = prefs.getString("share_folder", null);

			if (shareFolder == null) {
				// This fallback is for display only; uploadTo falls back to "/" for the same key.
				shareFolder = "dropbox";
			}
			mFolderName.setText(shareFolder);
			if (mUri != null && mUri.size() > 0) {
				Uri uri = mUri.get(0);
				if (uri != null) {
					if (uri.getScheme().contains("file")) {
						mMediaType = 3;
					} else {
						List<String> segs = uri.getPathSegments();
						if (segs.size() > 1) {
							if ("video".equals(segs.get(1))) {
								mMediaType = 2;
							} else if ("images".equals(segs.get(1))) {
								mMediaType = 1;
							}
						}
					}
				}
				if (mMediaType == 3) {
					mPreview.setVisibility(View.GONE);
					String filePath = mUri.get(0).getPath();
					File lclFile = new File(filePath);
					mTitle.setText(lclFile.getName());
				} else if (mMediaType > 0) {
					ContentResolver cr = getContentResolver();
					int id = 0;
					String filename = null;
					// The row's _ID drives the MediaStore thumbnail lookup and its TITLE becomes
					// the caption; with no row, id stays 0 and neither preview nor caption is set.
					Cursor cursor = cr.query(mUri.get(0), null, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
							filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
						}
						cursor.close();
					}
					if (id > 0) {
						Bitmap bitmap;
						if (mMediaType == 2) {
							bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
						} else {
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
						}
						mPreview.setImageBitmap(bitmap);
						// For several shares the caption names the first file plus the count of
						// the rest; for example, three URIs format desc_upload_multi with the
						// first title and 2.
						if (mUri.size() > 1) {
							String text = String.format(
								getResources().getString(
								 (R.string.desc_upload_multi)), filename,
								 (mUri.size() - 1));
							mTitle.setText(text);
						} else {
							mTitle.setText(filename);
						}
					}
				} else {
					mTitle.setText(R.string.msg_not_support);
					mBtnUpload.setEnabled(false);
				}
			} else {
				Util.showToastLong(this, getString(R.string.msg_no_file));
				finish();
			}
		} else {
			mTitle.setText(R.string.msg_cloud_need_login);
			mBtnUpload.setEnabled(false);
		}
	}

	/**
	 * Turns every URI into a local File according to mMediaType, skipping null paths and anything
	 * inside the app's own data directory. It then picks the task by trans_mode (default true):
	 * UploadAddTask also receives the folder name, while UploadAsyncTask gets only the folder id.
	 * If no file remains, a toast is shown and the activity finishes.
	 */
	protected void uploadTo() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String shareFolderId = prefs.getString("share_folder_id", null);
		if (shareFolderId == null) shareFolderId = "/";
		String shareFolder = prefs.getString("share_folder", null);
		if (shareFolder == null) shareFolder = "/";
		boolean transMode = prefs.getBoolean("trans_mode", true);
		ArrayList<Object> files = new ArrayList<Object>();
		
		if (mMediaType == 3) {
			for (int i = 0; i < mUri.size(); i++) {
				String filePath = mUri.get(i).getPath();
				if (filePath != null) {
					File lclFile = new File(filePath);
					if (!isInsideAppDataDir(lclFile)) {
						files.add(lclFile);
					}
				}
			}
		} else if (mMediaType == 1 || mMediaType == 2) {
			ContentResolver cr = getContentResolver();
			for (int i = 0; i < mUri.size(); i++) {
				String filePath = null;
				// Media URIs are resolved to a path through the DATA column; if a provider lacks
				// that column, the IllegalArgumentException is swallowed and that URI is simply
				// skipped.
				Cursor cursor = cr.query(mUri.get(i), null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						try {
							filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
						} catch (IllegalArgumentException e) {
						}
					}
					cursor.close();
				}
				if (filePath != null) {
					File lclFile = new File(filePath);
					if (!isInsideAppDataDir(lclFile)) {
						files.add(lclFile);
					}
				}
			}
		}
		if (files.size() > 0) {
			if (transMode) {
				UploadAddTask task = new UploadAddTask(this, mCloudManager, files, shareFolderId, shareFolder);
				task.execute();
			} else {
				UploadAsyncTask task = new UploadAsyncTask(this, mCloudManager, files, shareFolderId);
				task.execute();
			}
		} else {
			Util.showToastLong(this, getString(R.string.msg_no_file));
			finish();
		}
	}

	/**
	 * Compares canonical paths, so symbolic links and .. segments are resolved first. With dataDir
	 * /data/data/app, /data/data/app/x matches but /data/data/app2/x does not, because the
	 * separator is appended before startsWith. If either path cannot be resolved, the file counts
	 * as inside and is left out of the upload.
	 */
	private boolean isInsideAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return true;
		}
	}

	private BroadcastReceiver mSkyDriveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String commandType;
			int commandCode;
			String commandMsg;
			
			// The null and action checks keep other intents away from the handler; a missing code
			// extra becomes -1.
			boolean isMessage = (intent != null)
					&& intent.getAction().equals("bolero.intent.action.SKYDRIVEMESSAGE");
			if (isMessage) {
				commandType = intent.getStringExtra("type");
				commandCode = intent.getIntExtra("code", -1);
				commandMsg = intent.getStringExtra("msg");
				doHandleSkydriveMessage(commandType, commandCode, commandMsg);
			}
		}
	};


	/**
	 * Only the type is examined: an upload or upload_add message finishes the activity whatever
	 * its code or msg.
	 */
	protected void doHandleSkydriveMessage(String commandType, int commandCode, String commandMsg) {
		if ("upload".equals(commandType) || "upload_add".equals(commandType)) {
			finish();
		}
	}
	
	/**
	 * Opens MainActivity in a new task, then finishes this activity.
	 */
	protected void callMain() {
		Intent intent = new Intent(SendToActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

}
