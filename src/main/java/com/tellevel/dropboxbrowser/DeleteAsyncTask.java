/*
 * Deletes a list of local files and folders on a background thread, showing a OneLineDialog with
 * per-file progress and holding wake and Wi‑Fi locks throughout. doInBackground walks the list in
 * order, removing folders through recurciveDelete and files directly. It posts codes to mHandler,
 * which runs on the main thread: 12 puts the current file name in the dialog and 14 refreshes the
 * count. Cancelling the dialog cancels the task. closeDialog, reached from completion or
 * cancellation, releases the locks, dismisses the dialog and sends a "delete" message.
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

import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class DeleteAsyncTask extends AsyncTask<Void, Void, Integer>{

	private static final String TAG = DeleteAsyncTask.class.getSimpleName();
	Context	mContext;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
	private OneLineDialog	mDeletingDialog;
	/**
	 * Position of the entry being processed, starting at 1 in onPreExecute and incremented after
	 * each successful delete. It therefore ends at one more than the number of entries removed:
	 * deleting 3 of 3 leaves it at 4.
	 */
	private int	mProgressCount;
	private List<File> mDeleteCandidates = null;
	
	public DeleteAsyncTask(Context context, List<File> deleteList ) {
		mContext = context;
		mDeleteCandidates = deleteList;
		// The list size becomes the dialog's maximum, so the list must be non-null here.
		// Cancelling the dialog routes to cancelDelete.
		mDeletingDialog = new OneLineDialog(mContext, R.string.delete, mDeleteCandidates.size(), true,  new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelDelete();
			}
		});
	}

    protected void onPreExecute() 
	{
    	try{
            // prevent CPU from going off if the user presses the power button
            // during the operation
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (pm!=null) {
            	mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG );
            	if(mWakeLock!=null) {
            		mWakeLock.acquire(); 
            	}
            }
            
            // prevent Wifi from going off if the user presses the power button
            // during the operation
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wm!=null) {
            	mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG );
            	if(mWifiLock!=null) {
            		mWifiLock.acquire();            		
            	}
            }
            mProgressCount = 1;
            if(mContext!=null && !((Activity) mContext).isFinishing()){
        		mDeletingDialog.show();
            }
    	}catch(Exception e){
			// Code -1 falls to the handler's default branch, which shows a failure toast.
			mHandler.sendEmptyMessage(-1);
    		Log.e(TAG, e.getMessage(), e);
    	}
		
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int				ret = -1;
		if(mDeleteCandidates!=null) {
			try{
				Iterator<File>	iter = mDeleteCandidates.iterator();
				while(iter.hasNext()){
					// Checked before each entry, so a cancel takes effect between items.
					// recurciveDelete also checks it between children.
					if(isCancelled()) {
						break;
					}
					File	entity = iter.next();
					boolean	b;
					if(entity.isDirectory())
						b = recurciveDelete(entity);
					else {
						if(mHandler!=null) {
							Message msg = Message.obtain();
				            msg.what = 12;
				            msg.obj = entity.getName();
				            mHandler.sendMessage(msg);
						}						
						b = entity.delete();
					}						
					// A failed delete ends the whole run, and later entries are left untouched.
					if(!b)
						break;
					mProgressCount++;
					// Posted after the increment, so the handler sees the new count. With 3
					// entries, after the first delete the counter is 2, the dialog shows progress
					// 1, and the text is formatted with 2 and 3.
					mHandler.sendEmptyMessage(14);					
				}
			}catch(Exception e){
				mHandler.sendEmptyMessage(ret);
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
    	// Returns the progress counter, not ret, so the "delete" message carries one more than the
    	// entries removed.
    	return mProgressCount;
	}

	private boolean recurciveDelete(File folder) {
		boolean	bRet = false;
		if(folder!=null){
			File[]	filedatas = folder.listFiles();
			for(int j=0;j<filedatas.length;j++) {
				if(isCancelled())
					return false;				
				if(filedatas[j].isDirectory())
					recurciveDelete(filedatas[j]);
				else {
					if(mHandler!=null) {
						Message msg = Message.obtain();
			            msg.what = 12;
			            msg.obj = filedatas[j].getName();
			            mHandler.sendMessage(msg);
					}
					// A file that fails to delete stops this folder at once and returns false to
					// the caller.
					bRet = filedatas[j].delete();
					if(!bRet)
						return bRet;
				}
			}
			// The folder is deleted only after its children, since File.delete removes only empty
			// directories. Its result is what the caller receives.
			bRet = folder.delete();
		}
		return	bRet;
	}

	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}

	@Override
	protected void onCancelled() {
		// A cancelled run reports 1 as its result under "delete".
		closeDialog(1);
		super.onCancelled();
	}
	
	/**
	 * Called from the dialog's cancel listener. cancel(true) may also interrupt the worker thread,
	 * and both loops stop on isCancelled.
	 */
	protected void cancelDelete() {
        cancel(true);					
	}	

    /**
     * Built with the default Handler constructor, so it uses the looper of the thread that creates
     * the task. It turns codes from the worker into dialog updates and toasts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:{
                	if(mDeletingDialog != null) {
                		mDeletingDialog.setProgressMax((Long)msg.obj);
                	}
                }break;

                case 12:{
                	if(mDeletingDialog != null)	{
                		mDeletingDialog.setMessage((String)msg.obj);
                	}
                }break;                
                
                case 14:{
                	if(mDeletingDialog != null) {
                		// The bar shows completed entries, one less than the counter. The text is
                		// refreshed only while the counter is within the list size, so after the
                		// last entry the previous text remains.
                		mDeletingDialog.setProgress(mProgressCount-1);
                		if(mProgressCount<=mDeleteCandidates.size()) {
                			String msg2 = String.format(mContext.getString(R.string.deleting), mProgressCount, mDeleteCandidates.size());
	                		mDeletingDialog.setMessage(msg2);
                		}
                	}
                }break;
                
                case -99:{
                	Util.showToastLong(mContext, mContext.getString(R.string.msg_cancelled_download));
                }break;             
                
                default:
                	Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_download));
            }
        }
    };	
	
    private void closeDialog(int postResult) {
    	// A cancelled task also posts -99, which shows the cancellation toast.
    	if(isCancelled())
    		mHandler.sendEmptyMessage(-99);
    	
		if(mWakeLock!=null){
			mWakeLock.release();				
		}
		if(mWifiLock!=null){
			mWifiLock.release();				
		}		
		if(mDeletingDialog!=null) 
			mDeletingDialog.dismiss();     
        
        DropboxUtil.sendMessage(mContext, "delete", postResult, null);
    }
}
