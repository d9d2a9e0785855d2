/*
 * Queues a list of Dropbox items for download into a local folder, then starts the download
 * service if queueing succeeded. The constructor clears the manager's cancel flag and builds a
 * TransferDialog whose cancel also cancels the task. onPreExecute takes partial wake and Wi‑Fi
 * locks, resets the counters and shows the dialog. doInBackground checks the session, passes each
 * item to Util.addDownloadList and posts each result code to mHandler, which updates counts and
 * progress on the main thread. closeDialog, reached from completion or cancellation, releases the
 * locks and dismisses the dialog.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.utils.Util;

import java.util.Iterator;
import java.util.List;

public class DownloadAddTask extends AsyncTask<Void, Void, Integer>{

	private static final String TAG = DownloadAddTask.class.getSimpleName();
	DropboxManager mCloudManager;
	Context	mContext;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
	private TransferDialog	mDownloadingDialog;
	/**
	 * Count of items queued, shown in the dialog. It and mSuccessCount both grow on code 1.
	 */
	private int	mProgressCount;
	private int	mSubSuccessCount;
	/**
	 * When non-zero, cancelDownload reports -99 under "download".
	 */
	private int	mSuccessCount;
	private List<DropboxItemInfo> mDownloadCadidates = null;
	private	String	mStorePath;

	public DownloadAddTask(Context context, DropboxManager cloudManager, List<DropboxItemInfo> downloadList, 
	            String storePath
	) 	{
		mContext = context;
		mCloudManager = cloudManager;
		mDownloadCadidates = downloadList;
		mStorePath = storePath;
    	mCloudManager.setProcessCancel(false);
		// size() sets the dialog maximum, so the list must be non-null when the task is built.
		mDownloadingDialog = new TransferDialog(mContext, R.string.adddownload, mDownloadCadidates.size(), true,  new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelDownload();
			}
		});
		mDownloadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

    protected void onPreExecute() 
	{
    	try{
            // prevent CPU from going off if the user presses the power button
            // during download
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (pm!=null) {
            	mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG );
            	if(mWakeLock!=null) {
            		mWakeLock.acquire(); 
            	}
            }
            
            // prevent Wifi from going off if the user presses the power button
            // during download
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wm!=null) {
            	mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG );
            	if(mWifiLock!=null) {
            		mWifiLock.acquire();            		
            	}
            }
            mSuccessCount = 0;
            mProgressCount = 0;
            mSubSuccessCount = 0;
            
            if(mDownloadingDialog!=null) {
            	// Shows the starting text, formatted with 0 done out of the list size, before the
            	// dialog appears.
            	String msg = String.format(mContext.getString(R.string.downloading), mProgressCount, mDownloadCadidates.size());
            	mDownloadingDialog.setMessage2(msg);
            }
            if(mContext!=null && !((Activity) mContext).isFinishing()){
        		mDownloadingDialog.show();
            }
    	}catch(Exception e){
			mHandler.sendEmptyMessage(-1);
    		Log.e(TAG, e.getMessage(), e);
    	}
		
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int				ret = -1;

		if(mDownloadCadidates!=null&&mStorePath!=null){
			try{
				// A session that is invalid and cannot be refreshed ends the task with -14 before
				// any item is queued. -14 is not positive, so closeDialog does not start the
				// service.
				if(!mCloudManager.isSessionValid(mContext)&&!mCloudManager.refreshToken(mContext)){
					return	-14;
				}
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Read once per run and passed to every addDownloadList call.
				boolean	overwriteMode = pref.getBoolean("overwrite_mode", false);
				Log.i(TAG, "overwriteMode = "+overwriteMode);
				int	token_index = Util.getTokenIndex(mContext, mCloudManager);
				Iterator<DropboxItemInfo>	iter = mDownloadCadidates.iterator();
				while(iter.hasNext()){
					if(isCancelled())
						break;
					DropboxItemInfo	entity = iter.next();
					ret = Util.addDownloadList(mContext, token_index, entity, mStorePath, overwriteMode);
					// Each item's code is posted as the message's what value: 1 counts a success
					// and updates progress, and -1 or -999 show a failure toast.
					mHandler.sendEmptyMessage(ret);
					// Any code below 1 stops the loop and becomes the task result. For items A, B
					// and C where A returns 1 and B returns -1, C is never queued, the result is
					// -1, and the service is not started.
					if(ret<1)
						break;
				}
			}catch(Exception e){
				// The adding fails (-1), whatever the items before the exception gave.
				ret = -1;
				mHandler.sendEmptyMessage(ret);
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
    	return ret;
	}

	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}

	@Override
	protected void onCancelled() {
		// Reports 0, so closeDialog does not start the service after a cancel.
		closeDialog(0);
		super.onCancelled();
	}
	
	protected void cancelDownload() {
		// Marks the manager cancelled before cancel(true), so work inside the manager can stop as
		// well as the loop's isCancelled check.
		mCloudManager.setProcessCancel(true);
        cancel(true);
		// -99 is sent only when at least one item was counted as queued before the cancel.
		if(mSuccessCount>0||mSubSuccessCount>0) {
		    DropboxUtil.sendMessage(mContext, "download", -99, null);			
		}
	}	

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	// -999 and -1 share the failure toast. Codes with no case here are ignored.
            	case -999:
                case -1:{
                	Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_download));
                }break;

                case -99:{
                	Util.showToastLong(mContext, mContext.getString(R.string.msg_cancelled_download));
                }break;                
                
                case 1:{
                	mSuccessCount++;
                	mProgressCount++;
                }
                // falls through to refresh the progress display
                case 14:{
                	if(mDownloadingDialog != null) {
                		mDownloadingDialog.setProgress2(mProgressCount);
                		if(mProgressCount<=mDownloadCadidates.size()) {
	                		String msg2 = String.format(mContext.getString(R.string.downloading), mProgressCount, mDownloadCadidates.size());
	                		mDownloadingDialog.setMessage2(msg2);
                		}
                	}
                }break;
                
                // Code 15 carries folder progress: arg1 done, arg2 total and obj the folder name.
                // For folder "Photos" at 3 of 10, the text is the folder name, a dash, and the
                // downloading string formatted with 3 and 10.
                case 15:{
                	if(mDownloadingDialog != null) {
                		mDownloadingDialog.setProgress2Max(msg.arg2);
                		mDownloadingDialog.setProgress2(msg.arg1);
                		String	folderName = (String)msg.obj;
                		String msg2 = folderName + " - "+String.format(mContext.getString(R.string.downloading), msg.arg1, msg.arg2);                		
                		mDownloadingDialog.setMessage2(msg2);
                	}                	
                }break;
                
            }
        }
    };	
	
    private void closeDialog(int postResult) {
		if(mWakeLock!=null){
			mWakeLock.release();				
		}
		if(mWifiLock!=null){
			mWifiLock.release();				
		}
		// Dismissing after the activity's window is gone throws IllegalArgumentException, which is
		// only logged.
		try{
			if(mDownloadingDialog!=null) 
				mDownloadingDialog.dismiss();
		}catch(IllegalArgumentException e){
			Log.d(TAG, "Lost parent window : "+e.getMessage()) ;			
		}
        
        // Only a positive result starts the service. After the loop, that means the last item
        // processed returned a positive code.
        if(postResult>0){
        	Util.startDownloadService(mContext);
			Util.showToastLong(mContext, mContext.getString(R.string.msg_start_download_service));  
        }
    }
}
