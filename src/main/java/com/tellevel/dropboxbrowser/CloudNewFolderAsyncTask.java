/*
 * Creates one folder under the DropboxManager's current folder in the background, holding wake and
 * Wi-Fi locks and a spinner dialog meanwhile. The result, 1 for success and -1 otherwise, is
 * broadcast under "newfolder" from closeDialog, while a cancelled run broadcasts nothing.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxUtil;

public class CloudNewFolderAsyncTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = CloudNewFolderAsyncTask.class.getSimpleName();
	private ProgressDialog mLoadingDialog;
	Activity mContext;
	DropboxManager mCloudManager;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private String mNewFolderName;
	
	public CloudNewFolderAsyncTask(Activity context, DropboxManager cm, String newFolderName) {
		mContext = context;
		mCloudManager = cm;
		mNewFolderName = newFolderName;
		// Clears any cancel flag left by an earlier task so this request is not stopped at once.
		mCloudManager.setProcessCancel(false);
		
		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getResources().getString(R.string.msg_creating_folder));
	}
	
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

			if(mContext != null && !mContext.isFinishing())
				mLoadingDialog.show();
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	protected Integer doInBackground(Void... arg0) {
		int nRet = -1;
		
		if(mNewFolderName != null) {
			// The current folder is read when the background work runs, not when the task is
			// constructed.
			String parentId = mCloudManager.getCurrentFolderID();
			String subId = mCloudManager.createFolder(parentId, mNewFolderName);
			// A null id from createFolder counts as failure and leaves nRet at -1.
			if(subId != null) {
				nRet = 1;
			}
		}
		
		return nRet;
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}

	@Override
	protected void onCancelled() {
		mCloudManager.setProcessCancel(true);
		closeDialog(-99);
		super.onCancelled();
	}
	
	private void closeDialog(int postResult) {
		if(mWakeLock != null)
			mWakeLock.release();
		if(mWifiLock != null)
			mWifiLock.release();

		// Dismissal is skipped when the activity is finishing or the dialog is not showing.
		if(!mContext.isFinishing() && mLoadingDialog != null && mLoadingDialog.isShowing())
			mLoadingDialog.dismiss();
		
		// -99 marks a cancelled task; nothing is reported then
		if(postResult != -99)
			DropboxUtil.sendMessage(mContext, "newfolder", postResult, null);
	}
}
