/*
 * Watches the DCIM folder of each mount point with a recursive file observer and queues newly
 * written files for upload. startMonitor builds the folder list and starts a PathFileObserver,
 * whose events call back into this service: a CREATE records the path in mFiles, and a later
 * CLOSE_WRITE for a recorded path, or any MOVED_TO, calls uploadFile. uploadFile mirrors the local
 * folder into a remote per-model folder, adds the file to the upload list and starts the upload
 * service. setCancel, reached from onDestroy or the stub's stop, stops the observer.
 */
package com.tellevel.dropbox.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.utils.MountInfoManager;
import com.tellevel.utils.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeSet;

public class MonitorService extends Service
{
	private final String TAG = MonitorService.class.getSimpleName();
	private static int mID;
	/**
	 * True while an observer is watching; onStartCommand starts a new observer only when it is
	 * false.
	 */
	private static boolean bIsRunning = false;
	public static boolean bStopService = false;
	/**
	 * Replaced on each start and set to null by stopMonitor.
	 */
	public static PathFileObserver mObserver = null;
	private int mServiceStartId = -1;

	private DropboxManager mCloudManager;

	private final IBinder mBinder = new ServiceStub(this);
	/**
	 * Paths created but not yet closed after writing; a CLOSE_WRITE uploads a path only if it is
	 * here and removes it, so each file is queued once.
	 */
	private TreeSet<String> mFiles = new TreeSet<String>();
	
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
		// No action on unbind, so the service keeps watching after clients disconnect.
		if (bIsRunning) {
			;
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
		bStopService = bCancel;
		stopMonitor();
	}
	
	public int isRunning()
	{
		return bIsRunning ? 1 : 0;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		mServiceStartId = startId;
	
		if (!bIsRunning) {
			startMonitor();
		}

		return Service.START_STICKY;
	}

	private void startMonitor()
	{
		MountInfoManager mountInfoManager = new MountInfoManager();
		ArrayList<String> folders = new ArrayList<String>();
		for (int i=0; i < mountInfoManager.size(); i++) {
			String camerafolder = mountInfoManager.getMountPointAt(i) + "/" + Environment.DIRECTORY_DCIM;
			File folder = new File(camerafolder);
			if (folder.exists()) {
				folders.add(camerafolder);
			}
		}
		
		// When no mount point has a DCIM folder, the primary storage's DCIM path is watched even
		// if it does not exist.
		if (folders.size() < 1) {
			folders.add(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM);
		}
		
		mObserver = new PathFileObserver(folders);
		mObserver.startWatching();
		bIsRunning = true;
		bStopService = false;
	}

	private void stopMonitor()
	{
		if (mObserver != null) {
			mObserver.stopWatching();
			mObserver = null;
		}
		bIsRunning = false;
	}
	
	public void addNewFile(String path)
	{
		File upFile = new File(path);
		String filename = upFile.getName();
		int lastDotIndex = filename.lastIndexOf('.');
		// Only names containing a dot are recorded, except ".probe": "IMG_1.jpg" is kept, "tmp" is
		// not.
		if (lastDotIndex >= 0 && filename.compareToIgnoreCase(".probe") != 0) {
			mFiles.add(path);
		}
	}
	
	public int uploadFile(String path, boolean bCheckCreate)
	{
		Log.i(TAG, "uploadFile("+path+")");
    	int result = -1;
		try {
			File upFile = new File(path);
			String filename = upFile.getName();
			int lastDotIndex = filename.lastIndexOf('.');
			if (lastDotIndex < 0 || filename.compareToIgnoreCase(".probe") == 0) {
				return result;
			}
			
			// From CLOSE_WRITE, only files this observer saw created are uploaded, so rewriting an
			// existing file is ignored; MOVED_TO skips this check.
			if (bCheckCreate) {
				if (!mFiles.contains(path)) {
					return result;
				} else {
					mFiles.remove(path);
				}
			}
			
			// Defaults to the primary storage prefix; the loop replaces it with the mount point
			// whose path plus "/" starts the parent folder.
			int parentEnd = Environment.getExternalStorageDirectory().getAbsolutePath().length();
			MountInfoManager mountInfoManager = new MountInfoManager();
			for (int i = 0; i < mountInfoManager.size(); i++) {
				String mountPoint = mountInfoManager.getMountPointAt(i);
				if (upFile.getParent().startsWith(mountPoint + "/")) {
					parentEnd = mountPoint.length();
					break;
				}
			}
			
			// Takes the parent path after the prefix of the mount point that holds it. For example,
			// "/storage/emulated/0/DCIM/Camera" gives "/DCIM/Camera", so the upload folder becomes
			// "CameraUpload/<model>/DCIM/Camera"; a card's "/storage/1A2B/DCIM/Camera" gives the same.
			String raletiveFolder = upFile.getParent().substring(parentEnd);
			
			String uploadfolder = "CameraUpload" + "/" + Build.MODEL + raletiveFolder;
			mCloudManager = DropboxManager.getInstance();
			// Without a valid or renewed session nothing is queued and -14 is returned.
			if (mCloudManager.isSessionValid(this) || mCloudManager.refreshToken(this)) {
				String storePath = mCloudManager.recursiveCreateFolder(this, "/", uploadfolder);
				// A null remote path leaves the result at -1.
				if (storePath != null) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
					boolean bOverwrite = sharedPref.getBoolean("overwrite_mode", false);
					int tokenIndex = Util.getTokenIndex(this, mCloudManager);
					result = Util.addUploadList(this, tokenIndex, upFile, storePath, Environment.DIRECTORY_DCIM, bOverwrite, 0);
					// A positive result means the file was added to the upload list, so the upload
					// service is started and the addition is announced.
					if (result > 0) {
						Util.startUploadService(this);
						Util.showToastLong(this, getString(R.string.msg_start_upload_service));
				    	DropboxUtil.sendMessage(this, "upload_add", result, null);
					}
				}
			} else {
				result = -14;
			}
		} catch (Exception e) {
			// Any exception is logged, and the method returns the last value set.
			Log.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	
	private class PathFileObserver extends RecursiveFileObserver
	{
		static final String TAG = "PathFileObserver";
		/**
		 * Several events are subscribed, but onEvent acts only on CREATE, CLOSE_WRITE and
		 * MOVED_TO.
		 */
		static final int mask = FileObserver.MODIFY |
			FileObserver.CLOSE_WRITE |
			FileObserver.MOVED_FROM |
			FileObserver.MOVED_TO |
			FileObserver.CREATE |
			FileObserver.DELETE |
			FileObserver.MOVE_SELF;
		
		public PathFileObserver(ArrayList<String> roots)
		{
			super(roots, mask);
		}

		@Override
		public void onEvent(int event, String path)
		{
        	Log.d(TAG, "onEvent("+event+", "+path+")");
        	switch (event) {
        	case FileObserver.CREATE:
        		addNewFile(path);
        		break;

        	case FileObserver.CLOSE_WRITE:
        		uploadFile(path, true);
        		break;
        		
        	case FileObserver.MOVED_TO:
        		uploadFile(path, false);
        		break;
        	}
	    }
	}
	
	static class ServiceStub extends IServiceInterface.Stub
	{
		WeakReference<MonitorService> mService;

		ServiceStub(MonitorService service)
		{
			mService = new WeakReference<MonitorService>(service);
		}

		public int isRunning()
		{
			int ret = 0;
			if (mService != null) {
				MonitorService service = mService.get();
				if (service != null) {
					ret = service.isRunning();
				}
			}

			return ret;
		}

		public void stop()
		{
			if (mService != null) {
				MonitorService service = mService.get();
				if (service != null) {
					service.setCancel(true);
					// Unlike setCancel alone, this also stops the service using the last start id.
					service.stopSelf(service.mServiceStartId);
				}
			}
		}

		public long getID() {
			long ret = 0;
			if (mService != null) {
				MonitorService service = mService.get();
				if (service != null) {
					ret = service.getID();
				}
			}
			
			return ret;
		}	}
}
