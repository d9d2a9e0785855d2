/*
 * Uploads queued local files and folders to cloud storage in the background, taking one waiting
 * row at a time from the upload-info content provider. onStartCommand starts a single
 * UploadThread, which holds wake and Wi-Fi locks and repeatedly queries rows with status 0. It
 * uploads the first row through DropboxManager and writes the result code back as that row's
 * status, so the next query moves on to the next row. Progress reaches the notification through
 * static fields and a Handler fed by DropboxManager messages. Bound clients use ServiceStub to
 * query the running state, read the current row id or cancel, and broadcasts announce start, row
 * change and finish.
 */
package com.tellevel.dropbox.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.BaseColumns;
import android.util.Log;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxReurn;
import com.tellevel.dropbox.provider.ProviderConstants;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.utils.Util;

import java.io.File;
import java.lang.ref.WeakReference;

public class UploadService extends Service {
	private final String TAG = "UploadService";
	public static final String ACTION_UPLOAD_STARTED = "bolero.intent.action.ACTION_UPLOAD_STARTED";
	public static final String ACTION_UPLOAD_CHANGED = "bolero.intent.action.ACTION_UPLOAD_CHANGED";
	public static final String ACTION_UPLOAD_FINISHED = "bolero.intent.action.ACTION_UPLOAD_FINISHED";

	private DropboxManager mCloudManager;
	/**
	 * Id of the provider row being uploaded, or 0 between rows and after the run; getID and the
	 * binder read it while the worker thread writes it.
	 */
	private static int mID = 0;
	private static String mTitle;
	private static String mMode;

	/**
	 * Per-file progress state, written by mHandler and used to redraw the notification only when
	 * the whole percentage changes.
	 */
	private static int mProgress;
	private static long mTotalSize;
	private static long mTotalCount;
	private static long mTransferredSize;

	public long getID(){
		return mID;
	}

	private static boolean bIsRunning;
	/**
	 * Cancellation flag that the row loop and the folder loop poll between files; setCancel keeps
	 * DropboxManager in step with it.
	 */
	public static boolean bStopTransfer;

	private int mServiceStartId = -1;
	private UploadThread mUploadThread;

	public UploadService() {
		super();
	}

	/**
	 * Created once per instance, so every bind returns the same stub.
	 */
	private final IBinder mBinder = new ServiceStub(this);

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// A bind that ends while no upload runs stops the service, but only for the latest start
		// id; returning true asks for onRebind on later binds.
		if (!bIsRunning) {
			stopSelf(mServiceStartId);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Raising the cancel flag lets the worker thread leave its loops at the next check.
		setCancel(true);
		super.onDestroy();
	}

	public void setCancel(boolean bCancel) {
		bStopTransfer = bCancel;
		// Read into a local because the worker thread sets mCloudManager to null when its run
		// ends, which could happen between the check and the call.
		DropboxManager manager = mCloudManager;
		if (manager != null) {
			manager.setProcessCancel(bStopTransfer);
		}
	}

	/**
	 * Returned as an int, 1 or 0, because the binder interface exposes it that way.
	 */
	public int isRunning() {
		int nRet = 0;
		if(bIsRunning){
			nRet = 1;
		}

		return nRet;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the newest start id, so stopSelf with an older id does not stop a service that was
		// started again.
		mServiceStartId = startId;

		// While a run is active no thread is started; the running loop re-queries status 0 rows on
		// each pass and so also picks up rows queued later.
		if (bIsRunning == false) {
			uploadThread();
		}
		return START_STICKY;
	}
	
    private void uploadThread() {
        // bIsRunning only becomes true inside the thread, so this lock and the null check are what
        // stop a second start in that gap from creating a second thread.
        synchronized (this) {
            if (mUploadThread == null) {
            	mMode = getString(R.string.upload);
            	mUploadThread = new UploadThread(this);
            	mUploadThread.start();
            }
        }
    }

    /**
     * Stores title and total in the statics so the progress-only overload can redraw the same
     * notification.
     */
    private void showNotify(String title, int progress, long total) {
		NotifyManager notify = new NotifyManager(this, NotifyManager.NOTIFY_UPLOAD_ID);
		if( notify != null){
			mTitle = title;
			mTotalCount = total;
            notify.showNotification(MyAdapter.PAGE_UPLOAD, title, mMode, progress, total);
		}
	}

    private void showNotify(int progress) {
		NotifyManager notify = new NotifyManager(this, NotifyManager.NOTIFY_UPLOAD_ID);
		if( notify != null){
            notify.showNotification(MyAdapter.PAGE_UPLOAD, mTitle, mMode, progress, mTotalCount);
		}
	}

	private class UploadThread extends Thread {
		Context mContext;
		long totalCount = 0;

		public UploadThread(Context context) {
			super("UploadThread Service");
			mContext = context;
		}

		@Override
		public void run() {
			// Static, so isRunning reports it through any instance or the stub.
			bIsRunning = true;

			mCloudManager = DropboxManager.getInstance();

			// Clears a cancel left over from an earlier run before any upload begins.
			setCancel(false);
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			int nErrorCode = 0;

			PowerManager.WakeLock wakelock = null;
			WifiManager.WifiLock wifilock = null;
			
	        // The partial wake lock keeps the CPU running and the Wi-Fi lock keeps the radio on
	        // for the whole run; both are released only after the finish broadcast.
	        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	        if(pm != null){
	            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadService");
	            if(wakelock != null){
	            	wakelock.acquire();
	            }
	        }
	        
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if(wifi != null){
	            wifilock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "UploadService");
	            
	            if(wifilock != null){
                    wifilock.acquire();
	            }
			}
			
            sendBroadcast(new Intent(ACTION_UPLOAD_STARTED));
            // If cancel is raised before this point, no upload is tried and the finish broadcast
            // carries error code 0.
            if(!bStopTransfer){
                showNotify(mContext.getString(R.string.notify_upload_start), 0, 0);
                nErrorCode = uploadProcess();
                // Non-negative codes count as success; -98 means the connection check failed, -99
                // cancellation, and any other negative code a general error.
                if(nErrorCode >= 0){
                    showNotify(mContext.getString(R.string.notify_upload_completed), 100, 0);
                }else{
                    String errmsg;
	                if(nErrorCode == -98){
	                	errmsg = mContext.getString(R.string.notify_error_wifionly);
					} else if (nErrorCode == -99){
						errmsg = mContext.getString(R.string.msg_cancelled_upload);
					} else {
						errmsg = mContext.getString(R.string.notify_error);
					}
	                
	                // The error code goes in the total argument of the notification.
	                showNotify(errmsg, 100, nErrorCode);
                }
            }
	        
            // The reference is cleared so that a later onStartCommand can build a new thread.
            // bIsRunning is cleared before the finish broadcast so receivers that query isRunning
            // see 0. The service is later stopped with this run's start id only, so a start that
            // arrives from here on keeps it (and its new thread) alive.
            int startId = mServiceStartId;
            mUploadThread = null;
			bIsRunning = false;
			// Saves the run's result so it can still be read after the broadcast.
			Util.setLastErrorCode(mContext, Util.KEY_UPLOAD_LAST_ERRORCODE, nErrorCode);
			sendFinishBroadcast(nErrorCode);
			
			if (wifilock != null) {
				wifilock.release();
			}

			if (wakelock != null) {
				wakelock.release();
			}

			Log.i(TAG, "UploadThread end");
			mUploadThread = null;
			stopSelf(startId);

		}

		/**
		 * Each pass queries all status 0 rows, uploads the first and writes its code as the new
		 * status, which takes it out of the next query. It returns -1 if the query yields no
		 * cursor, -98, -14 or -99 when a pass stops early, and otherwise, once no row is waiting,
		 * the last row's code.
		 */
		private int uploadProcess() {
			Cursor cursor = null;
			int nmode = 0;
			int nReturnCode = 0;

			Util.resetAllUploadCancel(mContext);

			StringBuilder where = new StringBuilder();
			where.append("status") 	.append(" = ").append(0);
			String whereclause = where.toString();

			Uri uri = ProviderConstants.CONTENT_URI_UPLOAD_INFO;

			totalCount = 0;
			while (true) {

				String cloudid = "", fullpath = "";
				// Reset on every pass, so getID reports 0 when no row is found.
				mID = 0;

				try {
					cursor = UploadService.this.getContentResolver().query(
							uri, null, whereclause, null, null);
					if (cursor == null) {
						showNotify(mContext.getString(R.string.notify_upload_nofiles), 100, 0);
						Log.d(TAG, "No database ");
						return -1;
					}

					if (cursor.moveToFirst()) {
						// Number of rows still waiting, including this one, which the notification
						// shows as the total.
						totalCount = cursor.getCount();
						int idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
						int pathColumn = cursor.getColumnIndexOrThrow("fullpath");
						int cloudIDColumn = cursor.getColumnIndexOrThrow("cloudId");
						int modeColumn = cursor.getColumnIndexOrThrow("mode");
						int accesstokenColumn = cursor.getColumnIndexOrThrow("accessToken");
						int expireColumn = cursor.getColumnIndexOrThrow("expire");
						int refreshtokenColumn = cursor.getColumnIndexOrThrow("refreshToken");

						mID = cursor.getInt(idColumn);

						// Sent after mID is set, so a receiver that calls getID sees the new row.
						sendBroadcast(new Intent(ACTION_UPLOAD_CHANGED));

						cloudid = cursor.getString(cloudIDColumn);
						fullpath = cursor.getString(pathColumn);
						nmode = cursor.getInt(modeColumn);
						
						String accesstoken = cursor.getString(accesstokenColumn);
						String expire = cursor.getString(expireColumn);
						String refreshtoken = cursor.getString(refreshtokenColumn);
						
						// Every row carries its own tokens, so they are set before each session
						// check.
						mCloudManager.setAuthKeys(accesstoken, expire, refreshtoken);
			        } else {
                        showNotify(mContext.getString(R.string.notify_upload_nofiles), 100, 0);
                        Log.d(TAG, "No database or completed ");
                        return nReturnCode;
			        }
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				
				// A failed check leaves the row at status 0, so a later run retries it.
				if(!Util.isValidDataConnection(mContext)){
					Log.w(TAG, "Not Wi-Fi connection" );
					nReturnCode = -98;
					break;
				}

				if (mID > 0) {

					if (!mCloudManager.isSessionValid(mContext)) {
						if (!mCloudManager.refreshToken(mContext)) {
							nReturnCode = -14;
							break;
						} 
					}
					
					File folder = new File(fullpath);

					String filename = folder.getName();
					showNotify(filename, 0, totalCount);

					// mode 1 means overwrite existing files
					boolean bOverwrite = false;
					if (nmode == 1) {
						bOverwrite = true;
					}
					
					DropboxReurn value = new DropboxReurn();
					// Code 2 stands for skipped and is kept if the folder branch below uploads
					// nothing.
					value.setReturnCode(2);

					if (folder.isDirectory()) {
						// Dot-prefixed folders are skipped, and the preset return code 2 (skipped)
						// is kept for the row, so the row leaves the waiting status 0.
						if (!filename.startsWith(".")) {
							value = uploadFolderToCloud(fullpath, cloudid, bOverwrite);
						}
					} else {
						if (!mCloudManager.isSessionValid(mContext)) {
							if (!mCloudManager.refreshToken(mContext)) {
								nReturnCode = -14;
								break;
							} 
						}
						
						value = mCloudManager.uploadToCloud(mContext, fullpath, cloudid, bOverwrite, mHandler);
					}

					nReturnCode = value.getReturnCode();
					
					// The row is marked -99 instead of -98 and the run returns -98.
					if(nReturnCode == -98){
						Log.w(TAG, "Not Wi-Fi connection" );
						Util.updateUploadStatus(mContext, mID, -99);
						break;
					}

					// A code of 0 leaves the row at status 0, so the next pass picks the same row
					// again.
					Util.updateUploadStatus(mContext, mID, nReturnCode);

					// Checked after the status write, so the finished row's result is kept before
					// the run ends with -99.
					if (bStopTransfer) {
						nReturnCode = -99;
						break;
					}
				}
			}

			if (mCloudManager != null) {
				// Cleared so that a later setCancel does not reach a manager from this run.
				mCloudManager = null;
			}

			mID = 0;
			return nReturnCode;
		}

		/**
		 * Recursive folder upload: it creates the folder under folderID and uploads each entry
		 * into it. value is replaced by each entry's result, so the return is the last entry's
		 * code unless a check stops the loop; e.g. a.txt failing, then b.txt returning 1, returns
		 * 1 while a.txt is passed to Util.addUploadList.
		 */
		private DropboxReurn uploadFolderToCloud(String fullpath, String folderID, boolean bOverwrite) {
			DropboxReurn value = new DropboxReurn();
			value.setReturnCode(-1);
			
			File folder = new File(fullpath);
			// A path that does not exist returns the initial code -1 without contacting the cloud.
			if (folder != null && folder.exists()) {
				String foldername = folder.getName();

				if (!mCloudManager.isSessionValid(mContext)) {
					if (!mCloudManager.refreshToken(mContext)) {
						value.setReturnCode(-14);
						return value;
					} 
				}
				
				String cloudfolderID = mCloudManager.createFolder(folderID, foldername);
				if(cloudfolderID !=null ){
					// The folder counts as done (1) unless an entry below reports otherwise, also
					// when every entry is already in the cloud or skipped.
					value.setReturnCode(1);

					File[] files = folder.listFiles();

					if (files != null && files.length != 0) {
						if(!bOverwrite){
							// Without overwrite the list is replaced by the result of
							// existFilesInFolder; if that array is empty, the loop does not run
							// and the code stays 1.
							files = mCloudManager.existFilesInFolder(cloudfolderID, files);
						}

						for(int i=0; i< files.length ; i++){
							// Cancel and connection are checked before every entry, at each level
							// of the recursion.
							if (bStopTransfer) {
								value.setReturnCode(-99);
								break;
							}

							if(!Util.isValidDataConnection(mContext)){
								value.setReturnCode(-98);
								break;
							}
							
							// Shows how many entries remain: with 5 entries it shows 3 at i = 2
							// and 2 after that entry.
							showNotify(foldername, 0, (files.length - i));

							if (files[i].isDirectory()) {
								String subfoldername = files[i].getName();
								if (!subfoldername.startsWith(".")) {
									// The subfolder's code replaces value, but a -99 or -98 from
									// inside it does not end this loop; the checks at the top of
									// the next iteration run again.
									value = uploadFolderToCloud(files[i].getAbsolutePath(), cloudfolderID, bOverwrite);
								}
							} else {

								if (!mCloudManager.isSessionValid(mContext)) {
									if (!mCloudManager.refreshToken(mContext)) {
										value.setReturnCode(-14);
										return value;
									} 
								}
								
								String filename = files[i].getName();
								showNotify(foldername + " - " + filename, 0, (files.length - i));

								value = mCloudManager.uploadToCloud(mContext, files[i].getAbsolutePath(), cloudfolderID, bOverwrite, mHandler);

								// Files that did not return 1 are handed to Util.addUploadList
								// together with their code.
								if (value.getReturnCode() != 1) {
									// Add upload list 
									int index = Util.getTokenIndex(mContext, mCloudManager);
                                    Util.addUploadList(mContext, index, files[i], cloudfolderID, foldername, bOverwrite, value.getReturnCode());
                                }
							}
							showNotify(foldername, 0, (files.length - (i + 1)));
						}
					}else{
						// An empty folder, or one whose listing returns null, counts as uploaded.
						value.setReturnCode(1);
					}
				}else{
					// createFolder returned null, so no entry is uploaded.
					value.setReturnCode(-1);
				}
			}
			
			return value;
		}
	};

	/**
	 * Handler() binds to the looper of the thread that constructs the service. Message 10 starts a
	 * file, with its size in obj as a Long, and MSG_TRANSFER_BYTES adds arg1 bytes. With a total
	 * of 2000, 500 transferred bytes give 25 percent.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				mTotalSize = (Long) msg.obj;
				mTransferredSize = 0;
				mProgress = 0;
				showNotify(0);
				break;
			case DropboxManager.MSG_TRANSFER_BYTES:
				mTransferredSize = mTransferredSize + msg.arg1;
				int percent = 0;
				// A total of 0 leaves the percentage at 0 instead of dividing by zero.
				if(mTotalSize > 0){
					percent = (int) ((mTransferredSize * 100) / mTotalSize);
				}

				if(mProgress != percent){
					mProgress = percent;
                    showNotify(percent);
				}				
				break;
			}
		}
	};

	/**
	 * Receivers read the run's result from the "errorcode" extra.
	 */
	public void sendFinishBroadcast(int errorCode){
	    Intent fintent = new Intent(ACTION_UPLOAD_FINISHED);
	    fintent.putExtra("errorcode", errorCode);
	    sendBroadcast(fintent);
	}

	// ------------------------------------------------------------------------
	// Service Stub
	// ------------------------------------------------------------------------
	static class ServiceStub extends IServiceInterface.Stub {
		/**
		 * Weak, so a client still holding the binder does not keep a destroyed service in memory.
		 */
		WeakReference<UploadService> mService;

		ServiceStub(UploadService service) {
			mService = new WeakReference<UploadService>(service);
		}

		@Override
		public int isRunning() {
			int nRet = 0;
			if(mService == null){
				return nRet;
			}

			UploadService service = mService.get();
			if(service != null){
				nRet = service.isRunning();
			}

			return nRet;
		}

		@Override
		public void stop() {
			if(mService == null){
				return;
			}

			UploadService service = mService.get();
			if(service != null){
				service.setCancel(true);
			}
		}

		@Override
		public long getID() {
			long nRet = 0;
			
			if(mService == null){
				return nRet;
			}

			UploadService service = mService.get();
			if(service != null){
				nRet = service.getID();
			}

			return nRet;
		}
	}
}
