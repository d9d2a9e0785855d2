/*
 * Deletes a list of Dropbox items one at a time on a background thread while a progress dialog
 * shows the current title and count. Wake and Wi-Fi locks are taken in onPreExecute and released
 * in closeDialog, which also broadcasts the result under "clouddelete". The background loop
 * reaches the dialog only through mHandler messages: 12 carries a title, 14 reports one deletion,
 * -99 and other codes raise toasts. Cancelling the dialog cancels the task and sets the
 * DropboxManager's cancel flag.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.utils.Util;

import java.util.Iterator;
import java.util.List;

public class CloudDeleteAsyncTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = CloudDeleteAsyncTask.class.getSimpleName();
	private OneLineDialog mDeletingDialog;
	private List<DropboxItemInfo> mDeleteCandidates = null;
	private int mProgressCount;
	Context mContext;
	DropboxManager mCloudManager;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	
	public CloudDeleteAsyncTask(Context context, DropboxManager cm, List<DropboxItemInfo> deleteList) {
		mContext = context;
		mCloudManager = cm;
		mDeleteCandidates = deleteList;
		// Resets the manager's cancel flag, which an earlier cancelled task may have left set.
		mCloudManager.setProcessCancel(false);
		
		mDeletingDialog = new OneLineDialog(mContext, R.string.delete, mDeleteCandidates.size(), true,
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelDelete();
					}
				});
	}
	
	/**
	 * Created during field initialization, so messages are handled on the thread that built the
	 * task, where the dialog can be updated.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 10:	// set progress maximum
				if(mDeletingDialog != null) {
					Long value = (Long)msg.obj;
					mDeletingDialog.setProgressMax(value);
				}
				break;
			case 14:	// one item deleted
				if(mDeletingDialog != null) {
					// mProgressCount has already been incremented, so count - 1 is the number
					// deleted so far. With 3 items, after the third delete the count is 4:
					// progress becomes 3 and, since 4 exceeds 3, the message text is left
					// unchanged.
					mDeletingDialog.setProgress(mProgressCount - 1);
					if(mProgressCount <= mDeleteCandidates.size()) {
						String msgString = String.format(mContext.getString(R.string.deleting), 
								mProgressCount, mDeleteCandidates.size());
						mDeletingDialog.setMessage(msgString);
					}
				}
				break;
			case 12:	// show the current item title
				if(mDeletingDialog != null) {
					String fileTitle = (String) msg.obj;
					mDeletingDialog.setMessage(fileTitle);
				}
				break;
			case -99:	// cancelled
				Util.showToastLong(mContext, mContext.getString(R.string.msg_cancelled_download));
				break;
			default:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_download));
				break;
			}
		}
	};
	
	@Override
	protected void onPreExecute() {
		try {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if(pm != null) {
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				if(mWakeLock != null)
					mWakeLock.acquire();
			}
			
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if(wm != null) {
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				if(mWifiLock != null)
					mWifiLock.acquire();
			}
			
			// Counting starts at 1, so the reported result equals the number of deleted items plus
			// one.
			mProgressCount = 1;
	
			// The context must be an Activity here; a failed cast lands in the catch and posts the
			// -1 failure toast.
			if(mContext != null && !((Activity)mContext).isFinishing()) {
				mDeletingDialog.show();
			}
		}
		catch(Exception e) {
			mHandler.sendEmptyMessage(-1);
			Log.e(TAG, e.getMessage(), e);
		}
		
	}
	
	@Override
	protected Integer doInBackground(Void... arg0) {
		int nRet = -1;
		boolean ret = false;
		
		try {
			if(mDeleteCandidates != null) {
				for (Iterator<DropboxItemInfo> iter = mDeleteCandidates.iterator();
						iter.hasNext() && !isCancelled();) {
					DropboxItemInfo entity = iter.next();
					
					if(mHandler != null) {
						Message msg = Message.obtain();
						msg.what = 12;
						msg.obj = entity.title;
						mHandler.sendMessage(msg);
					}
					
					ret = mCloudManager.deleteFile(entity.id);
					// Stops at the first failed delete, leaving the remaining items untouched.
					if(!ret) {	// delete failed
						break;
					}

					mProgressCount++;
					mHandler.sendEmptyMessage(14);
				}
				
			}
		}
		catch(Exception e) {
			mHandler.sendEmptyMessage(nRet);
			Log.e(TAG, e.getMessage(), e);
		}
		
		// Returned even after an exception, so the receiver sees how far the loop got.
		return mProgressCount;
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}
	
	@Override
	protected void onCancelled() {
		mCloudManager.setProcessCancel(true);
		closeDialog(mProgressCount);
		
		super.onCancelled();
	}
	
	private void closeDialog(int resultCount) {
		// closeDialog runs from both onPostExecute and onCancelled; only the cancelled path shows
		// the toast.
		if(isCancelled()) {
			mHandler.sendEmptyMessage(-99);
		}
		
		if(mWakeLock != null)
			mWakeLock.release();
		if(mWifiLock != null)
			mWifiLock.release();
		
		if(mDeletingDialog != null) {
			mDeletingDialog.dismiss();
		}
		
		DropboxUtil.sendMessage(mContext, "clouddelete", resultCount, null);
	}
	
    protected void cancelDelete() {
        cancel(true);
    }
}
