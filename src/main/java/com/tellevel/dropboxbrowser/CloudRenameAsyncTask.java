/*
 * Renames one Dropbox item on a background thread while a progress dialog is shown and partial
 * wake and Wi‑Fi locks are held. The constructor clears the manager's cancel flag and builds the
 * dialog. onPreExecute takes the locks and shows the dialog, and doInBackground asks
 * DropboxManager to rename the item by its id. closeDialog is reached from both completion and
 * cancellation; it releases the locks, dismisses the dialog and reports the result under the
 * "cloudrename" key.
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

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxUtil;

public class CloudRenameAsyncTask extends AsyncTask<Void, Void, Integer>{
	private static final String TAG = CloudRenameAsyncTask.class.getSimpleName();
	private ProgressDialog mLoadingDialog;
	DropboxItemInfo mItem;
	DropboxManager mCloudManager;
	Context	mContext;
	private	String	mNewFolderName;
	private	String	mNewExt;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;	
	
	public CloudRenameAsyncTask(Context context, DropboxManager cloudManager, DropboxItemInfo item,
			String newFolderName, String newfileExt )	{
		mContext = context;
		mCloudManager = cloudManager;
		mItem = item;
		mNewFolderName = newFolderName;		
		mNewExt = newfileExt;
    	// Clears any cancel request left on the shared manager by an earlier task, so this rename
    	// is not treated as cancelled before it starts.
    	mCloudManager.setProcessCancel(false);
		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		mLoadingDialog.setMessage(mContext.getResources().getString(R.string.msg_renameing));
	}
	
	protected void onPreExecute() 
	{
		try{			
            // prevent CPU from going off if the user presses the power button
            // during the operation
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (pm!=null) {
            	mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG );
            	if(mWakeLock!=null){
            		mWakeLock.acquire();
            	}
            }
            
            // prevent Wifi from going off if the user presses the power button
            // during the operation
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wm!=null) {
            	mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG );
            	if(mWifiLock!=null){
            		mWifiLock.acquire();
            	}                    	
            }  
            
            // The cast assumes the context is an Activity. Showing a dialog on a finishing
            // activity would fail, so the dialog is skipped then, while the locks stay held until
            // closeDialog.
            if(mContext!=null && !((Activity) mContext).isFinishing()){
            	mLoadingDialog.show();
            }
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
    protected Integer doInBackground(Void... params) {
    	// Result code: 1 when renameItem returns a non-null id, otherwise -1, which also covers a
    	// missing item or name.
    	int				ret = -1;
		String			fileId;
    	
		if(mItem==null||mNewFolderName==null){
			return ret;
		}
		
		fileId = mItem.id;
		String	filename = mNewFolderName;
		// The extension is appended exactly as given, so name "notes" with ".txt" becomes
		// "notes.txt". A null extension leaves the name unchanged.
		if(mNewExt!=null)
			filename += mNewExt;
		String	folderId = mCloudManager.renameItem(fileId, filename);
		if(folderId!=null)
			ret = 1;
    	
    	return ret;
    }

    protected void onPostExecute(Integer postResult) {
    	closeDialog(postResult);
	}
	
    @Override
    protected void onCancelled() {
    	// Flags the shared manager so work it is running can see the cancel. -99 tells closeDialog
    	// to send no result message.
    	mCloudManager.setProcessCancel(true);
    	closeDialog(-99);
    	super.onCancelled();
	}

    private void closeDialog(int postResult) {
        if(mWakeLock!=null)
        	mWakeLock.release();		
        if(mWifiLock!=null)
        	mWifiLock.release();
		
		if(mLoadingDialog != null)
		{
		    mLoadingDialog.dismiss();
		}	
        
        // -99 is the cancel marker from onCancelled. Any other code (1 or -1) goes out through
        // DropboxUtil.sendMessage.
        if(postResult!=-99){
            DropboxUtil.sendMessage(mContext, "cloudrename", postResult, null);
        }
    }	
}
