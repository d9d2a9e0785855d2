/*
 * Resolves a playable stream address for a Dropbox file and hands it to an external player. The
 * background step checks or refreshes the session, posts to the media endpoint and keeps the
 * returned "url" field as a URI; onPostExecute then releases the locks, closes the dialog and
 * starts an ACTION_VIEW intent typed video or audio. Any result other than 1 shows a failure
 * toast.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.utils.Util;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudPlayAsyncTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = CloudPlayAsyncTask.class.getSimpleName();
	private ProgressDialog mLoadingDialog;
	Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	/**
	 * A Util file type constant; only the video and audio types set a MIME type on the intent.
	 */
	private int mUrlType;
	/**
	 * Path appended after "media/dropbox"; for example "/a.mp3" becomes "media/dropbox/a.mp3".
	 */
	private String mOrgUrl;
	private URI mPlayUri;
	
	public CloudPlayAsyncTask(Context context, String orgUrl, int urlType) {
		mContext = context;
		mOrgUrl = orgUrl;
		mUrlType = urlType;
		
		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getResources().getString(R.string.msg_get_information));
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

			if(mContext != null && !((Activity)mContext).isFinishing())
				mLoadingDialog.show();
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	protected Integer doInBackground(Void... arg0) {
		int nRet = -1;
		
		if(mOrgUrl != null) {
			try {
				DropboxManager cloudManager = DropboxManager.getInstance();
				if(!cloudManager.isSessionValid(mContext)) {
					// -14 marks a session that could not be refreshed; onPostExecute treats it
					// like any other failure.
					if(!cloudManager.refreshToken(mContext))
						return -14;
				}
				
				String mediaUrl = "media/dropbox" + mOrgUrl;
				JSONObject mediaData = cloudManager.getJSONData(mediaUrl, DropboxManager.METHOD_POST);
				if(mediaData != null) {
					String url = mediaData.getString("url");
					if(url != null) {
						// Only a parsable address sets nRet to 1; parse or JSON errors are printed
						// and leave -1.
						mPlayUri = new URI(url);
						nRet = 1;
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return nRet;
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		if(mWakeLock != null)
			mWakeLock.release();
		if(mWifiLock != null)
			mWifiLock.release();

		if(mLoadingDialog != null)
			mLoadingDialog.dismiss();
		
		if(postResult == 1 && mPlayUri != null) {
			// Converts the java.net.URI into the android.net.Uri the intent needs.
			Uri uri = Uri.parse(mPlayUri.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW);

			if(mUrlType == Util.FILE_TYPE_VIDEO)
				intent.setDataAndType(uri, "video/*");
			else if(mUrlType == Util.FILE_TYPE_AUDIO)
				intent.setDataAndType(uri, "audio/*");
			
			try {
				mContext.startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, R.string.msg_unsupported_file, Toast.LENGTH_SHORT).show();
			}
		}
		else 
			Util.showToastShort(mContext,  mContext.getString(R.string.msg_fail_getplayurl));
	}

	@Override
	protected void onCancelled() {
		// Cancelling releases the locks and dismisses the dialog but skips both the player launch
		// and the failure toast.
		if(mWakeLock != null)
			mWakeLock.release();
		if(mWifiLock != null)
			mWifiLock.release();

		if(mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		
		super.onCancelled();
	}
}
