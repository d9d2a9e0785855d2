/*
 * Drains a content-provider queue of pending download entries (rows with status 0) on one
 * background thread, fetching each file or folder through the DropboxManager singleton and writing
 * each outcome back to its row. onStartCommand starts the DownloadThread only when none is
 * running. The thread holds partial wake and Wi-Fi locks, broadcasts started, per-entry changed
 * and finished intents, and updates a progress notification through mHandler, which receives byte
 * counts from downFromCloud. Static fields hold the current row id, title, sizes and percent so
 * the binder stub, the handler and both showNotify overloads share them. setCancel raises
 * bStopTransfer, which the loop and the folder recursion poll between items.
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
import android.util.Log;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxReurn;
import com.tellevel.dropbox.provider.ProviderConstants;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.utils.MediaScanner;
import com.tellevel.utils.Util;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service
{
	private final String TAG = "DownloadService";
	/**
	 * Id of the queue row being processed, read by binder clients through getID; reset to 0 when
	 * downloadProcess ends.
	 */
	private static int mID;
	/**
	 * Set true when the thread starts and false just before the finish broadcast; onStartCommand
	 * and onUnbind use it to decide whether to start or stop.
	 */
	private static boolean bIsRunning = false;
	
	public static final String ACTION_DOWNLOAD_STARTED = "bolero.intent.action.ACTION_DOWNLOAD_STARTED";
	public static final String ACTION_DOWNLOAD_CHANGED = "bolero.intent.action.ACTION_DOWNLOAD_CHANGED";
	public static final String ACTION_DOWNLOAD_FINISHED = "bolero.intent.action.ACTION_DOWNLOAD_FINISHED";
	
	/**
	 * Polled after each queue entry and before each folder child, so a stop takes effect between
	 * items; each new thread resets it to false through setCancel(false).
	 */
	public static boolean bStopTransfer = false;
	private DownloadThread mDownloadThread = null;
	private int mServiceStartId = -1;

	private DropboxManager mCloudManager;
	/**
	 * Notification state shared between the handler and the showNotify overloads, so a
	 * progress-only update can reuse the last title and count.
	 */
	private static String mMode;
	private static String mTitle;
	private static long mTotalCount;
	private static long mTotalSize;
	private static long mTransferredSize;
	private static int mProgress = 0;

	private final IBinder mBinder = new ServiceStub(this);
	private MediaScanner mMediaScanner;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public long getID()
	{
		return mID;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// With no download running, the service stops when its clients unbind; during a download
		// it stays until the thread calls stopSelf.
		if (!bIsRunning) {
			stopSelf(mServiceStartId);
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		setCancel(true);
		super.onDestroy();
	}

	public void setCancel(boolean bCancel)
	{
		bStopTransfer = bCancel;
		// Reads the field once because downloadProcess sets it to null on the worker thread; this
		// avoids a null between the check and the call.
		DropboxManager manager = mCloudManager;
		if (manager != null) {
			manager.setProcessCancel(bStopTransfer);
		}
	}
	
	public int isRunning()
	{
		return bIsRunning ? 1 : 0;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The latest start id is kept for the stop at the end of the thread.
		mServiceStartId = startId;
	
		// A start during a run only records its id; the running loop re-queries after each entry,
		// so newly queued rows are still picked up.
		if (!bIsRunning) {
			downloadThread();
		}

		return Service.START_STICKY;
	}

	private void downloadThread()
	{
		// Makes the check and the thread creation one step, so two calls cannot start two threads.
		synchronized (this) {
			if (mDownloadThread == null) {
				mMode = getString(R.string.download);
				mDownloadThread = new DownloadThread(this);
				mDownloadThread.start();
			}
		}
	}

	/**
	 * Created while the service is constructed, so it runs on the main thread's looper; messages
	 * posted from the transfer on the worker thread are handled there.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case DropboxManager.MSG_TRANSFER_BYTES:
				// arg1 holds the number of bytes just transferred
				mTransferredSize += msg.arg1;
				int progress = 0;
				if (mTotalSize > 0) {
					// Multiplies before dividing to keep integer precision, e.g. 512 of 2048 bytes
					// gives 51200 / 2048 = 25; the notification is redrawn only when this percent
					// changes.
					progress = (int)((mTransferredSize * 100) / mTotalSize);
				}
				if (mProgress != progress) {
					mProgress = progress;
					showNotify(mProgress);
				}
				break;
			case 10:
				// obj holds the total size of the file about to be transferred
				mTotalSize = (long)(msg.obj);
				mTransferredSize = 0;
				mProgress = 0;
				showNotify(0);
				break;
			}
		}
	};
		
	/**
	 * Remembers the title and total for later progress-only updates; the end of a run passes 0 or
	 * the negative result code as total.
	 */
	private void showNotify(String title, int progress, long total)
	{
		NotifyManager notify = new NotifyManager(this, NotifyManager.NOTIFY_DOWNLOAD_ID);
		if (notify != null) {
			mTitle = title;
			mTotalCount = total;
			notify.showNotification(MyAdapter.PAGE_DOWNLOAD, title, mMode, progress, total);
		}
	}
	
	private void showNotify(int progress)
	{
		NotifyManager notify = new NotifyManager(this, NotifyManager.NOTIFY_DOWNLOAD_ID);
		if (notify != null) {
			notify.showNotification(MyAdapter.PAGE_DOWNLOAD, mTitle, mMode, progress, mTotalCount);
		}
	}

    // downloads the queued entries
    private class DownloadThread extends Thread
    {
    	Context mContext;
    	long totalCount = 0;
        public DownloadThread(Context context)
        {
        	super ("DownloadThread Service");
        	mContext = context;
        }
        
		public void run()
		{
			int result = 0;

			// Set before the locks and the started broadcast, so a repeated start during setup
			// does not spawn a second thread.
			bIsRunning = true;
			mCloudManager = DropboxManager.getInstance();
			setCancel(false);

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            PowerManager.WakeLock wakeLock = null;
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
	            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService");
	            if (wakeLock != null) {
	            	// Holds the CPU and Wi-Fi awake for the whole queue; both are released only
	            	// after the finish broadcast.
	            	wakeLock.acquire();  // Prevent CPU from sleeping
	            }
			}

            WifiManager.WifiLock wifiLock = null;
			WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadService");
			    if (wifiLock != null) {
			    	wifiLock.acquire();  // Prevent WIFI from sleeping
			    }
			}
			
			sendBroadcast(new Intent(ACTION_DOWNLOAD_STARTED));
			
			// A stop requested after setCancel(false) above skips the queue, and the run finishes
			// with result 0.
			if (!bStopTransfer) {
				showNotify(mContext.getString(R.string.notify_download_start), 0, 0);
				
				result = downloadProcess();
				// 0, including an empty queue, counts as completed; each negative code picks its
				// own message.
				if (result >= 0) {
					showNotify(mContext.getString(R.string.notify_download_completed), 100, 0);
				} else {
					String msg;
					if (result == -98) {
						msg = mContext.getString(R.string.notify_error_wifionly);
					} else if (result == -99) {
						msg = mContext.getString(R.string.msg_cancelled_download);
					} else {
						msg = mContext.getString(R.string.notify_error);
					}
					showNotify(msg, 100, result);
				}
			}

			// Clears the running state before the finish broadcast, so receivers that query
			// isRunning() already see 0. The service is later stopped with this run's start id
			// only, so a start that arrives from here on keeps it (and its new thread) alive.
			int startId = mServiceStartId;
			mDownloadThread = null;
			bIsRunning = false;

			// Persists the run's result so it can be read after the service has ended.
			Util.setLastErrorCode(mContext, Util.KEY_DOWNLOAD_LAST_ERRORCODE, result);
			sendFinishBroadcast(result);

			if (wifiLock != null) {
			    wifiLock.release();
			}

			if (wakeLock != null) {
	            // allow the device to sleep now
	            wakeLock.release();
			}
			
			if (mMediaScanner != null) {
				mMediaScanner.disconnect();
			}

			Log.i(TAG, "DownloadThread end");
			
			mDownloadThread = null;
			stopSelf(startId);
		}

		/**
		 * Repeats: query rows with status 0, take the first, download it, then write its result
		 * into its status so it leaves the next query; ends when no pending row remains, on a lost
		 * connection, a failed session, or a cancel.
		 */
		private int downloadProcess()
		{
			int result = 0;
			Util.resetAllDownloadCancel(mContext);
			
			// Collects paths of files downloaded with code 1; the scanner is disconnected when the
			// thread ends.
			mMediaScanner = new MediaScanner(mContext);
			
			StringBuilder where = new StringBuilder();
			where.append("status").append(" = ").append(0);
			String whereclause = where.toString();
			
			Uri contentUri = ProviderConstants.CONTENT_URI_DOWNLOAD_INFO;
			totalCount = 0;
			Cursor cursor = null;
			try {
				for (;;) {
					cursor = getContentResolver().query(contentUri, null, whereclause, null, null);
					if (cursor == null) {
						showNotify(mContext.getString(R.string.notify_download_nofiles), 100, 0);
						Log.d(TAG, "No database ");
						result = -1;
						break;
					}

					if (cursor.moveToFirst() == false) {
						Log.d(TAG, "No database or complete ");
						break;
					}

					// Counts the rows still pending, so the total shown in the notification
					// shrinks as entries finish.
					totalCount = cursor.getCount();
					
					int indexID = cursor.getColumnIndexOrThrow("_id");
					int indexCloudID = cursor.getColumnIndexOrThrow("cloudId");
					int indexType = cursor.getColumnIndexOrThrow("type");
					cursor.getColumnIndexOrThrow("fullurl");
					int indexSize = cursor.getColumnIndexOrThrow("size");
					int indexTitle = cursor.getColumnIndexOrThrow("title");
					int indexFullPath = cursor.getColumnIndexOrThrow("fullpath");
					int indexMode = cursor.getColumnIndexOrThrow("mode");
					int indexAcccessToken = cursor.getColumnIndexOrThrow("accessToken");
					int indexExpire = cursor.getColumnIndexOrThrow("expire");
					int indexRefreshToken = cursor.getColumnIndexOrThrow("refreshToken");
					
					// Checked before each entry; on failure the row keeps status 0 and the run
					// returns -98.
					boolean bValidInet = Util.isValidDataConnection(mContext);
					if (!bValidInet) {
						Log.w(TAG, "Not Wi-Fi connection");
						result = -98;
						break;
					}

					// Set before the changed broadcast so receivers calling getID see the new row.
					mID = cursor.getInt(indexID);
					sendBroadcast(new Intent(ACTION_DOWNLOAD_CHANGED));
					
					String cloudID = cursor.getString(indexCloudID);
					int type = cursor.getInt(indexType);
					long size = cursor.getLong(indexSize);
					String title = cursor.getString(indexTitle);
					String fullPath = cursor.getString(indexFullPath);
					int mode = cursor.getInt(indexMode);
					
					String accessToken = cursor.getString(indexAcccessToken);
					String expireTime = cursor.getString(indexExpire);
					String refreshToken = cursor.getString(indexRefreshToken);
					// Closed before the transfer so no cursor stays open during a long download;
					// set to null so the finally block does not close it again.
					cursor.close();
					cursor = null;
					
					// Each row carries its own tokens, so the manager switches to them before the
					// session check; a session that cannot be renewed ends the run with -14 and
					// leaves the row pending.
					mCloudManager.setAuthKeys(accessToken, expireTime, refreshToken);
					if (!mCloudManager.isSessionValid(mContext) && !mCloudManager.refreshToken(mContext)) {
						result = -14;
						break;
					}

					showNotify(title, 0, totalCount);
					
					// A mode value of 1 selects overwrite; any other value does not.
					boolean bOverwrite = (mode == 1) ? true : false;
					if (type == Util.FILE_TYPE_FOLDER) {
						DropboxReurn ret = downFolderFromCloud(cloudID, title, fullPath, bOverwrite);
						result = ret.getReturnCode();
					} else {
						if (!mCloudManager.isSessionValid(mContext) && !mCloudManager.refreshToken(mContext)) {
							result = -14;
							break;
						}
						
						DropboxReurn ret = mCloudManager.downFromCloud(mContext, cloudID, title, size, fullPath, bOverwrite, mHandler);
						result = ret.getReturnCode();
						if (result == 1 && mMediaScanner != null) {
							mMediaScanner.addScanFile(ret.getLocalPath());
						}
					}

					// A connection loss during the transfer marks the row -99 yet the run still
					// returns -98, so the Wi-Fi message is shown.
					if (result == -98) {
						Log.w(TAG, "Not Wi-Fi connection");
						Util.updateDownloadStatus(mContext, mID, -99);
						break;
					}

					Util.updateDownloadStatus(mContext, mID, result);
					// The cancel is seen only after the entry's status is written, and the run
					// then returns -99.
					if (bStopTransfer) {
						result = -99;
						break;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				// After this, setCancel no longer reaches the manager; the next run fetches the
				// singleton again.
				if (mCloudManager != null) {
					 mCloudManager = null;
				}
				mID = 0;
			}

			return result;
		}

		/**
		 * Creates foldername under localFilePath, lists the remote folder's contents and downloads
		 * each file, recursing into subfolders. Returns the code of the last child, or of the
		 * first child below 1, which stops this folder and its parents; 1 for an empty or absent
		 * listing, -1 for a null id, -2 when the local path is an existing file.
		 */
		private DropboxReurn downFolderFromCloud(String folderID, String foldername, String localFilePath, boolean bOverwrite)
		{
			DropboxReurn returnValue = new DropboxReurn();
			returnValue.setReturnCode(-1);

			if (folderID != null) {
				StringBuffer localfileFullPath = new StringBuffer();
				localfileFullPath.append(localFilePath);
				// E.g. "/sdcard/Download" and "Photos" give "/sdcard/Download/Photos"; a trailing
				// slash is not doubled.
				if (!localFilePath.endsWith("/")) {
					localfileFullPath.append("/");
				}
				localfileFullPath.append(foldername);
	
				String newlocalPath = localfileFullPath.toString();
				File localFolder = new File(newlocalPath);
				if (localFolder.exists()) {
					if (localFolder.isFile()) {
						returnValue.setReturnCode(-2);
						return returnValue;
					}
				} else {
					localFolder.mkdirs();
				}
				
				try {
					if (!mCloudManager.isSessionValid(mContext) && !mCloudManager.refreshToken(mContext)) {
						returnValue.setReturnCode(-14);
						return returnValue;
					}

					// E.g. a folderID of "/Photos" gives "metadata/dropbox/Photos".
					String url = "metadata/dropbox" + folderID;
					JSONObject folderInfo = mCloudManager.getJSONData(url);
					if (folderInfo != null) {
						JSONArray filedatas = folderInfo.getJSONArray("contents");
						int count = filedatas.length();
						int successCount = 0;
						// The third argument counts children not yet done: with 3 children it
						// shows 3, then 2, 1 and 0 as each finishes.
						showNotify(foldername, 0, count - successCount);

						if (filedatas.length() == 0) {
							returnValue.setReturnCode(1);
						} else {
							for (int j = 0; j < filedatas.length(); ++j) {
								if (bStopTransfer) {
									returnValue.setReturnCode(-99);
									break;
								}

								if (!Util.isValidDataConnection(mContext)) {
									returnValue.setReturnCode(-98);
									break;
								}
								JSONObject file = filedatas.getJSONObject(j);
								String fileID = file.getString("path");
								boolean is_dir = file.getBoolean("is_dir");
								String filename = new File(fileID).getName();
								if (is_dir) {
									// The child's result replaces returnValue, so a failure inside
									// a subfolder ends this loop and propagates upward.
									returnValue = downFolderFromCloud(fileID, filename, newlocalPath, bOverwrite);
									int result = returnValue.getReturnCode();
									if (result < 1) {
										break;
									}
								} else {
									if (!mCloudManager.isSessionValid(mContext) && !mCloudManager.refreshToken(mContext)) {
										returnValue.setReturnCode(-14);
										return returnValue;
									}
									
									showNotify(foldername+" - "+filename, 0, count - successCount);
									long size = file.getLong("bytes");
									returnValue = mCloudManager.downFromCloud(mContext, fileID, filename, size, newlocalPath, bOverwrite, mHandler);
									int result = returnValue.getReturnCode();
									if (result < 1) {
										break;
									} else if (mMediaScanner != null) {
										mMediaScanner.addScanFile(returnValue.getLocalPath());
									}
								}
								successCount++;
								showNotify(foldername+" - "+filename, 100, count - successCount);
							}
						}
					} else {
						returnValue.setReturnCode(1);
					}
				} catch (JSONException e) {
					Log.d(TAG, "JSONException : " + e.getMessage());
				}
			}
			return returnValue;
		}
    }

	public void sendFinishBroadcast(int errorCode)
	{
		Intent intent = new Intent(ACTION_DOWNLOAD_FINISHED);
		// The "errorcode" extra carries the run's result code, 0 or above on success.
		intent.putExtra("errorcode", errorCode);
		sendBroadcast(intent);
	}

	/**
	 * Holds the service only weakly, so a binder kept by clients does not keep it in memory; once
	 * it is collected, calls return 0 or do nothing.
	 */
	static class ServiceStub extends IServiceInterface.Stub
	{
		WeakReference<DownloadService> mService;

		ServiceStub(DownloadService service)
		{
			mService = new WeakReference<DownloadService>(service);
		}

		public int isRunning()
		{
			int ret = 0;
			if (mService != null) {
				DownloadService service = mService.get();
				if (service != null) {
					ret = service.isRunning();
				}
			}

			return ret;
		}

		public void stop()
		{
			if (mService != null) {
				DownloadService service = mService.get();
				if (service != null) {
					// Only raises the cancel flag; the thread ends on its own after the current
					// entry or folder child and then stops the service.
					service.setCancel(true);
				}
			}
		}

		public long getID() {
			long ret = 0;
			if (mService != null) {
				DownloadService service = mService.get();
				if (service != null) {
					ret = service.getID();
				}
			}
			
			return ret;
		}	}
}
