/*
 * Uploads a list of local files and folders to Dropbox through DropboxManager on an AsyncTask
 * worker thread, with progress shown in a TransferDialog. doInBackground walks the candidates. It
 * uploads files directly and sends folders through the recursive uploadFolderToCloud, posting each
 * result code to mHandler, which updates counters and dialogs on the handler's thread. When an
 * upload returns 2 (name exists), the worker posts message 13 and polls the volatile
 * mCheckOverwrite until the DuplicateDialog's dismiss listener stores the user's choice.
 * onPostExecute or onCancelled then releases the wake and Wi-Fi locks, closes the dialogs and
 * broadcasts the result if anything succeeded.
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

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxReurn;
import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class UploadAsyncTask extends AsyncTask<Void, Void, Integer>{
	private static final String TAG = UploadAsyncTask.class.getSimpleName();

	private DuplicateDialog mDuplicateDialog;
	private TransferDialog mUploadingDialog;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;

	/**
	 * Only elements that are File instances are uploaded; the list size is the total shown in the
	 * progress text.
	 */
	private List<Object> mUploadCadidates = null;
	
	Activity mContext;
	private String mStorePath;
	/**
	 * mSuccessCount grows on message 1, and mProgressCount on messages 1 and 14, both on the
	 * handler's thread; mSubSuccessCount is only read, in closeDialog.
	 */
	private int mSuccessCount, mProgressCount, mSubSuccessCount;
	DropboxManager mCloudManager;
	
	/**
	 * -1 means no choice yet. It is written by the worker and by the dismiss listener, hence
	 * volatile. COPY_ALL and DONT_COPY_ALL persist, so later duplicates are handled without asking
	 * again.
	 */
	private volatile int mCheckOverwrite = -1;
	
	public UploadAsyncTask(Activity context, DropboxManager cloudManager, List<Object> uploadCadidates, String storePath) {
		mContext = context;
		mCloudManager = cloudManager;
		mUploadCadidates = uploadCadidates;
		mStorePath = storePath;
		
		// Resets the manager's cancel flag, which cancelUpload sets to true.
		mCloudManager.setProcessCancel(false);
		
		// Cancelling the progress dialog cancels the whole task, not just the dialog.
		mUploadingDialog = new TransferDialog(mContext, R.string.upload, mUploadCadidates.size(), true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelUpload();
			}
		});

		mDuplicateDialog = new DuplicateDialog(mContext, R.string.upload, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if(mDuplicateDialog != null) mDuplicateDialog.dismiss();
			}
		});
		
		// The dismiss listener is the only place the user's choice reaches mCheckOverwrite, and
		// that write is what ends the worker's wait loop.
		mDuplicateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mCheckOverwrite = mDuplicateDialog.getSelectValue();
			}
		});
	}
	
	@Override
    protected void onPreExecute() 
    {
		// Any failure here posts -1, so the failure toast shows, but the task still runs.
		try {
	       PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			if (pm != null){
				// The partial wake lock keeps the CPU running and the Wi-Fi lock keeps the radio
				// up while transferring; both are released in closeDialog.
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				if ((null != mWakeLock))
					mWakeLock.acquire();
			}
				
			WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			if (wm != null){
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				if ((null != mWifiLock))
					mWifiLock.acquire();
			}
			mSuccessCount = 0;
			mProgressCount = 0;
			mSubSuccessCount = 0;
			if(mUploadingDialog != null) 
			{
				String message = String.format(mContext.getString(R.string.uploading), mProgressCount, mUploadCadidates.size());
				mUploadingDialog.setMessage2(message);
			}
			// 화면이 띄워져 있는 경우에만 프로그레스 바를 보여준다.
			if(mContext != null && !mContext.isFinishing())
	        	mUploadingDialog.show();
		} catch (Exception e){
			mHandler.sendEmptyMessage(-1);
			Log.e(TAG, e.getMessage(), e);
		}
    }		
	
	@Override
	protected Integer doInBackground(Void... params) {
		int nRetCode = -1;
		try {
			// Returns -1 without posting any message, so no toast is shown.
			if(mUploadCadidates == null || mStorePath == null) return nRetCode;
			for(Iterator<Object> iterator = mUploadCadidates.iterator(); iterator.hasNext() && !isCancelled() ;) {
				// The session is checked before each item. A failed refresh returns -14, which is
				// not posted to the handler but reaches onPostExecute.
				if( !mCloudManager.isSessionValid(mContext)) {
					if( mCloudManager.refreshToken(mContext) == false) {
						return -14;
					}
				}
				Object sourceFile = iterator.next();

				if( sourceFile instanceof File) {
					File localfile = (File)sourceFile;
					if(localfile.isDirectory()) {
						DropboxReurn ret = uploadFolderToCloud(localfile.getAbsolutePath(), mStorePath);
						nRetCode = ret.getReturnCode();
						// Top-level progress after a folder, with no folder name in obj.
						Message.obtain(mHandler, 15, mProgressCount, mUploadCadidates.size(), null).sendToTarget();
					}
					else {
						// Only COPY_ALL uploads with overwrite on the first try; any other state
						// lets the duplicate surface as code 2.
						boolean bOverwrite = mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL ? true : false; 
						DropboxReurn ret = mCloudManager.uploadToCloud(mContext, localfile.getAbsolutePath(), mStorePath, bOverwrite, mHandler);
						nRetCode = ret.getReturnCode();

						// 2: a file with the same name already exists
						if( nRetCode == 2 ) {
							// Asks only when no "all" choice is stored; with DONT_COPY_ALL the
							// code falls through to the else branch below and skips the file.
							if ((mCheckOverwrite != DuplicateDialog.DOWNLOAD_COPY_ALL) && (mCheckOverwrite != DuplicateDialog.DOWNLOAD_DONT_COPY_ALL)) {
								mCheckOverwrite = DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY;
								Message.obtain(mHandler, 13, 0, 0, localfile.getName()).sendToTarget();
								// Busy-waits on the worker thread until the dismiss listener
								// replaces DOWNLOAD_DUPLICATE_DISPLAY with the user's choice.
								// Message 13 shows the dialog on the UI thread, or answers cancel
								// when the activity is finishing. This loop does not check
								// isCancelled().
								while(mCheckOverwrite == DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							
							// Re-uploads the same file with overwrite forced on.
							if ((mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_N_REPLACE) || (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)) {
								ret = mCloudManager.uploadToCloud(mContext, localfile.getAbsolutePath(), mStorePath, true, mHandler);
								nRetCode = ret.getReturnCode();									
							}
							else if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_CANCEL) { // 사용자의 취소
								nRetCode = -99;
								ret.setReturnCode(nRetCode);
							}
							else {
							    // A skipped file keeps code 2, and the handler has no case for 2,
							    // so this message 14 is what advances the count.
							    mHandler.sendEmptyMessage(14);
							}
						}
					}			
				}
				// Example: 1 raises the success and progress counts, while -1, -4 and -99 show
				// toasts.
				mHandler.sendEmptyMessage(nRetCode);
				// -4 does not stop the loop; the extra 14 counts the item as processed.
				if( nRetCode == -4) {
					mHandler.sendEmptyMessage(14);					
				} else {
					// Codes below 1 stop the loop, while 2 (a skipped duplicate) continues with
					// the next item.
					if( nRetCode < 1 ) {
						break;
					} 
				}
			}
		}
		catch(Exception e) {
			// The upload fails (-1), whatever the items before the exception gave.
			nRetCode = -1;
			mHandler.sendEmptyMessage(nRetCode);
			Log.e(TAG, e.getMessage(), e);
		}
		return nRetCode;
	}
	
	/**
	 * Creates a cloud folder named after the local one inside destinationId and uploads each child
	 * into it, recursing into subfolders. Returns the last child's result, 1 for an empty folder,
	 * and -1 if the source is missing or createFolder returns null. Success codes of children are
	 * not posted, so mSuccessCount counts only top-level items.
	 */
	private DropboxReurn uploadFolderToCloud(String source, String destinationId) {
		DropboxReurn returnValue = new DropboxReurn();
		returnValue.setReturnCode(-1);

		File folder = new File(source);
		if (folder == null || folder.exists() == false)
			return returnValue;

		String foldername = folder.getName();
		// The returned id becomes the destination for all children.
		String cloudfolderId = mCloudManager.createFolder(destinationId, foldername);
		if(cloudfolderId != null) {			
			File[] files = folder.listFiles();
			// A folder that can't be listed counts as empty.
			if(files == null || files.length == 0) {
				returnValue.setReturnCode(1);
			}
			else {
				for (int j = 0; j < files.length; j++) {
					if(isCancelled()) {
						returnValue.setReturnCode(-99);
						return returnValue;
					} else {
						// Folder progress shows j of n before each child and j+1 of n after it.
						Message.obtain(mHandler, 15, j, files.length, foldername).sendToTarget();
					    int nRetCode;
					    
					    if (files[j].isDirectory() == true) {  // 아래가 폴더일때 재귀호출
							// The subfolder's result replaces returnValue, so a failing subfolder
							// also ends this folder.
							returnValue = uploadFolderToCloud(files[j].getAbsolutePath(), cloudfolderId);
						} else {
							boolean bOverwrite = mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL ? true : false; 
							returnValue = mCloudManager.uploadToCloud(mContext, files[j].getAbsolutePath(), cloudfolderId, bOverwrite, mHandler);
							nRetCode = returnValue.getReturnCode();
							if(nRetCode == 2)
							{ // 사용자에게 저장 옵션 부여
								if ((mCheckOverwrite != DuplicateDialog.DOWNLOAD_COPY_ALL) && (mCheckOverwrite != DuplicateDialog.DOWNLOAD_DONT_COPY_ALL)) {
									mCheckOverwrite = DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY;
									Message.obtain(mHandler, 13, 0, 0, files[j].getName()).sendToTarget();
									// Unlike the top-level loop, this poll checks isCancelled
									// every 50 ms and returns -99.
									while(mCheckOverwrite == DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY) {
										try {
											if(isCancelled()) {
												returnValue.setReturnCode(-99);
												return returnValue;
											}
											Thread.sleep(50);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								if ((mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_N_REPLACE) || (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)) {
									returnValue = mCloudManager.uploadToCloud(mContext, files[j].getAbsolutePath(), cloudfolderId, true, mHandler);
									nRetCode = returnValue.getReturnCode();
								}
								else if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_CANCEL) { // 사용자의 취소
									nRetCode = -99;
									returnValue.setReturnCode(nRetCode);
								}
							}
						}
					    // Re-read here because the recursive branch does not set nRetCode.
					    nRetCode = returnValue.getReturnCode();
					    Message.obtain(mHandler, 15, j+1, files.length, foldername).sendToTarget();
				    
					    // -4 is posted and the loop continues; other codes below 1 are posted and
					    // returned to the caller, which posts its own result as well.
					    if( nRetCode == -4) {
							mHandler.sendEmptyMessage(nRetCode);									
					    } else {
							if( nRetCode < 1 ) {
								mHandler.sendEmptyMessage(nRetCode);
								return returnValue;
							} 							
					    }
					}
				}
			}
		}
		return returnValue;
	}
	
	//===============FOR PROGRESSBAR======================
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1: // upload failed
				Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_upload));
				break;
			case 10: // set max progress
				if (mUploadingDialog != null) {
					// Message 10 must carry a Long in obj, or the cast throws.
					mUploadingDialog.setProgressMax((Long) msg.obj);
				}
				break;
			case 15: // folder item progress
				if (mUploadingDialog != null) {
					// The secondary bar is shared between folder children (message 15) and the
					// top-level item count.
					mUploadingDialog.setProgress2Max(msg.arg2);
					mUploadingDialog.setProgress2(msg.arg1);
					
					String folderName = (String)msg.obj;
					String message = null;
					if(folderName != null)
						message = folderName+" - "+String.format(mContext.getString(R.string.uploading), msg.arg1, msg.arg2);
					else
						message = String.format(mContext.getString(R.string.uploading), msg.arg1, msg.arg2);
					mUploadingDialog.setMessage2(message);
				}
				break;
			case 1: // one item uploaded
				mSuccessCount++;
				//no break;
			case 14: // refresh count progress; the count is kept on this thread only
				mProgressCount++;
				if (mUploadingDialog != null) {
					mUploadingDialog.setProgress2(mProgressCount);
					// The text stops changing once the count passes the total; the bar is still
					// set.
					if (mProgressCount <= mUploadCadidates.size()) {
						String message = String.format(mContext.getString(R.string.uploading), mProgressCount, mUploadCadidates.size());
						mUploadingDialog.setMessage2(message);
					}
				}
				break;
			case DropboxManager.MSG_TRANSFER_BYTES: // byte progress of the current file
				if (mUploadingDialog != null) {
					mUploadingDialog.setProgress(msg.arg1);
				}
				break;
			case 11: // init progress
				if (mUploadingDialog != null) {
					mUploadingDialog.initProgress((String) msg.obj);
				}
				break;
			case -4: // not supported
				Util.showToastLong(mContext, mContext.getString(R.string.msg_not_support));
				break;
			case -99: // cancelled by user
				Util.showToastLong(mContext, mContext.getString(R.string.msg_cancelled_upload));
				break;
			case 13: // ask how to handle a duplicate file
				// If the activity is finishing, the dialog cannot be shown, so the answer is
				// cancel, which releases the waiting worker.
				if(mContext != null && !mContext.isFinishing()) {
					mDuplicateDialog.setFileName((String) msg.obj);
					mDuplicateDialog.show();
				} else {
					mCheckOverwrite = DuplicateDialog.DOWNLOAD_CANCEL;
				}
				break;
			}
		}
	};	
	
	///////////////////////////////////////////////////////////////////////////
	// Called once the background computation finishes.
	@Override
	protected void onPostExecute(Integer postResult) 
	{
		closeDialog(postResult);
	}
	
    // Called when the task has been cancelled
    @Override
    protected void onCancelled ()
    {
    	// A cancelled task always reports -99, whatever the worker returned.
    	closeDialog(-99);
    	super.onCancelled ();
    }
	
	protected void cancelUpload() {
		// cancel(true) interrupts the worker; the sleep loops catch InterruptedException and keep
		// polling.
		mCloudManager.setProcessCancel(true);
        cancel(true);
    }
	
	private void closeDialog( int postResult )
	{
		// AsyncTask runs either onPostExecute or onCancelled, so this release happens once per
		// task.
		if(mWakeLock != null) mWakeLock.release();
		if(mWifiLock != null) mWifiLock.release();
			
		try
		{		
			// Dialogs are dismissed only while the activity is alive; an IllegalArgumentException
			// from dismiss is logged and ignored.
			if(!mContext.isFinishing()) {
				if ( mDuplicateDialog != null )
				{
					if( mDuplicateDialog.isShowing() )
						mDuplicateDialog.dismiss();
				}
					
				if (mUploadingDialog != null) {
					if (mUploadingDialog.isShowing() == true) {
						mUploadingDialog.dismiss();
					}
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			Log.d(TAG, e.getMessage());
		}
		
		// The result is broadcast only if something was counted as a success.
		if ( mSuccessCount > 0 || mSubSuccessCount > 0)
			DropboxUtil.sendMessage(mContext, "upload", postResult, null);
	}
}
