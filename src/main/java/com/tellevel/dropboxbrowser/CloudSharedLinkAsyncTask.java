/*
 * Fetches a Dropbox shared link for one item in the background and hands it to a send-link action.
 * It has the same life cycle as the rename task. The constructor clears the manager's cancel flag
 * and builds a dialog, and onPreExecute takes partial wake and Wi‑Fi locks and shows the dialog.
 * doInBackground requests JSON from the manager, and onPostExecute or onCancelled release the
 * locks and dismiss the dialog. Only a completed request whose JSON has a "url" field leads to
 * Util.launchSendLink with the given title.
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
import com.tellevel.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSharedLinkAsyncTask extends AsyncTask<Void, Void, JSONObject>{
	private static final String TAG = CloudSharedLinkAsyncTask.class.getSimpleName();
	private ProgressDialog mLoadingDialog;
	DropboxManager mCloudManager;
	Context	mContext;
	/**
	 * Item id, appended directly after "shares/dropbox" to form the request path.
	 */
	private	String	mItemID;
	private	String	mTitle;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;	
	
	public CloudSharedLinkAsyncTask(Context context, DropboxManager cloudManager, String id, String title )	{
		mContext = context;
		mCloudManager = cloudManager;
		mItemID = id;
		mTitle = title;
    	// Resets the shared cancel flag so a cancel left by an earlier task does not stop this
    	// request.
    	mCloudManager.setProcessCancel(false);
		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		mLoadingDialog.setMessage(mContext.getResources().getString(R.string.getsharedlink));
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
            
            // The cast assumes an Activity context. The dialog is not shown once that activity is
            // finishing.
            if(mContext!=null && !((Activity) mContext).isFinishing()){
            	mLoadingDialog.show();
            }
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
    protected JSONObject doInBackground(Void... params) {
    	JSONObject	file = null;
    	
		// With a null id no request is made, and onPostExecute receives null.
		if(mItemID!=null)   	
			file = mCloudManager.getJSONData("shares/dropbox"+mItemID);
    	
    	return file;
    }

    protected void onPostExecute(JSONObject file) {
        if(mWakeLock!=null)
        	mWakeLock.release();		
        if(mWifiLock!=null)
        	mWifiLock.release();
		
		if(mLoadingDialog != null)
		{
		    mLoadingDialog.dismiss();
		}	
        
        // A null result only releases the locks and dismisses the dialog; nothing is sent.
        if(file!=null){
        	try {
				// getString throws JSONException when "url" is absent or null, so a reply without
				// a link is only printed and no send screen opens.
				String	link = file.getString("url");
				
				Util.launchSendLink(mContext, mContext.getString(R.string.sendlink), mTitle, link);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        }
	}
	
    @Override
    protected void onCancelled() {
    	// Sets the manager's cancel flag so its work can notice. Unlike the rename task, no result
    	// message is sent on cancel.
    	mCloudManager.setProcessCancel(true);
    	
        if(mWakeLock!=null)
        	mWakeLock.release();		
        if(mWifiLock!=null)
        	mWifiLock.release();
		
		if(mLoadingDialog != null)
		{
		    mLoadingDialog.dismiss();
		}	
    	
    	super.onCancelled();

	}
	
}
