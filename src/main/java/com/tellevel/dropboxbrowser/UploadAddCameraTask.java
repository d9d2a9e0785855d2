/*
 * Adds the device's camera folder to the Dropbox upload list in one background step and hands the
 * queued work to the upload service. The constructor clears the manager's cancel flag and builds a
 * one-item progress dialog; onPreExecute takes wake and Wi-Fi locks and shows it. doInBackground
 * ensures a session, creates the remote folder and queues the folder; its result code is posted to
 * mHandler for toasts and progress. Exactly one of onPostExecute and onCancelled then calls
 * closeDialog, which releases the locks and starts the service only when the result is positive.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.utils.Util;

import java.io.File;

public class UploadAddCameraTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = UploadAddCameraTask.class.getSimpleName();

	Activity mContext;

	private TransferDialog mUploadingDialog;
	DropboxManager mCloudManager;

	private PowerManager.WakeLock mWakeLock;

	private WifiManager.WifiLock mWifiLock;

	private int mSuccessCount;
	private int mProgressCount;
	private int mSubSuccessCount;

	private String mStorePath;

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * the task. doInBackground posts its result code here as msg.what, which moves toast and
	 * dialog updates onto that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -4:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_not_support));
				break;
			case -1:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_upload));
				break;
			case -99:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_cancelled_upload));
				break;
			// Only an exact code of 1 counts as a success; larger positive results still start the
			// service in closeDialog but skip this counter.
			case 1:
				mSuccessCount++;
				mProgressCount++;
				// falls through to refresh the progress display
			case 14:
				if (mUploadingDialog != null) {
					mUploadingDialog.setProgress2(mProgressCount);
					// The dialog was built with a total of 1, so the text reads as "1 of 1" at
					// most and is left alone past that.
					if(mProgressCount <= 1) {
						String str = String.format(mContext.getString(R.string.uploading), mProgressCount, 1);
						mUploadingDialog.setMessage2(str);
					}
				}
				break;
			case 15:
				// A code of 15 carries its own numbers: arg1 is the current count, arg2 is the
				// maximum, and obj is an optional file name put in front of the text.
				if (mUploadingDialog != null) {
					mUploadingDialog.setProgress2Max(msg.arg2);
					mUploadingDialog.setProgress2(msg.arg1);
					String filename = (String)msg.obj;
					String text;
					if(filename != null) {
						text = filename + " - " + String.format(mContext.getString(R.string.uploading), msg.arg1, msg.arg2);
					} else {
						text = String.format(mContext.getString(R.string.uploading), msg.arg1, msg.arg2);
					}
					mUploadingDialog.setMessage2(text);
				}
				break;
			}
		}
	};

	public UploadAddCameraTask(Activity context, DropboxManager dropbox) {
		mContext = context;
		mCloudManager = dropbox;
		// Cleared here so that a cancel left by an earlier task on the same manager does not stop
		// this one.
		mCloudManager.setProcessCancel(false);
		mUploadingDialog = new TransferDialog(mContext, R.string.upload_camera_title, 1, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelUpload();
					}
				});
	}

	@Override
	protected void onPreExecute() {
		try {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				if (mWakeLock != null) {
					// Acquired with no timeout, so closeDialog must run to release it.
					mWakeLock.acquire();
				}
			}
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				if (mWifiLock != null) {
					mWifiLock.acquire();
				}
			}
			mSuccessCount = 0;
			mProgressCount = 0;
			mSubSuccessCount = 0;
			
			if (mUploadingDialog != null) {
				String str = String.format(mContext.getString(R.string.uploading), mProgressCount, 1);
				mUploadingDialog.setMessage2(str);
			}

			// Showing a dialog on a finishing Activity would fail, so it is skipped; the
			// background work still runs.
			if (mContext != null && !mContext.isFinishing())
				mUploadingDialog.show();
		} catch (Exception e) {
			mHandler.sendEmptyMessage(-1);
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int result = -1;
		try {
			// When the session is invalid and the refresh fails, -14 is returned without posting
			// any message, so no toast appears.
			if (mCloudManager.isSessionValid(mContext) || mCloudManager.refreshToken(mContext)) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				boolean overwriteMode = pref.getBoolean("overwrite_mode", false);
				int tokenIndex = Util.getTokenIndex(mContext, mCloudManager);

				// The remote folder name depends on the device, so each model gets its own folder
				// under the root.
				final String cameraMediaFolder = "CameraUpload/" + Build.MODEL;
				mStorePath = mCloudManager.recursiveCreateFolder(mContext, "/", cameraMediaFolder);
				
				if(mStorePath != null) {
					String cameraPath = pref.getString("camera_folder", Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM);
					File entity = new File(cameraPath);
					// Environment.DIRECTORY_DCIM serves both as the default local folder and as
					// the title passed along with the upload.
					result = Util.addUploadList(mContext, tokenIndex, entity, mStorePath, Environment.DIRECTORY_DCIM, overwriteMode, 0);
				}
				mHandler.sendEmptyMessage(result);
			} else {
				return -14;
			}
		} catch (Exception e) {
			// result still holds -1 unless addUploadList had already returned, so a failure here
			// usually shows the failed-upload toast.
			mHandler.sendEmptyMessage(result);
			Log.e(TAG, e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}

	@Override
	protected void onCancelled() {
		closeDialog(0);
		super.onCancelled();
	}
	
	protected void cancelUpload() {
        // The manager's flag is set before cancel(true), so work running inside the manager can
        // stop even where an interrupt has no effect.
        mCloudManager.setProcessCancel(true);
        this.cancel(true);
    }
	
	private void closeDialog(int postResult) {
		if (mWakeLock != null)
			mWakeLock.release();
		if (mWifiLock != null)
			mWifiLock.release();
		if (!mContext.isFinishing() && mUploadingDialog != null && mUploadingDialog.isShowing())
			mUploadingDialog.dismiss();
		
		// A positive result means the folder was queued, so the service is started. Otherwise,
		// when earlier success was counted, an upload message with -99 is sent instead.
		if(postResult > 0) {
			Util.startUploadService(mContext);
			Util.showToastLong(mContext, mContext.getString(R.string.msg_start_upload_service));
			DropboxUtil.sendMessage(mContext, "upload_add", postResult, null);
		} else if (mSuccessCount > 0 || mSubSuccessCount > 0) {
			DropboxUtil.sendMessage(mContext, "upload", -99, null);
		}
	}
	
}
