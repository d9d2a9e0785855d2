/*
 * Builds the settings screen from R.xml.preferences and keeps each tracked preference's checked
 * state, value and summary in step with the stored shared preferences. onCreate caches the
 * preference objects and fills one-off summaries: the app version, the cloud storage quota fetched
 * on a worker thread, and the share folder name. onResume refreshes every tracked setting from
 * storage and only then registers this activity as change listener; onPause removes it, so
 * onSharedPreferenceChanged reacts only while the screen is in the foreground. Clicking the
 * version row reopens the update notice through ShowUpdate, and clicking the share folder row asks
 * for confirmation before clearing the stored share folder and its id.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Formatter;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxQuotaInfo;
import com.tellevel.utils.MountInfoManager;

import java.io.File;
import java.util.ArrayList;

public class EditPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private final static String TAG = "EditPreferences";
	
	public static final String KEY_FROM = "call_from";
	public static final String KEY_CLICK_LIST = "click_list";
	
	/**
	 * Stored setting keys; any key passed to findPreference below must be declared in
	 * R.xml.preferences, or the lookup returns null.
	 */
	public static final String KEY_LAST_ORIENTATION = "lastorientation";
	public static final String KEY_LAST_PATH = "lastpath";
	public static final String KEY_LAST_CLOUD_PATH = "lastcloudpath";
	public static final String KEY_LAST_CLOUD_TOP_TYPE = "lastcloudtoptype";
	public static final String KEY_LOCALLIST_SORT = "local_sort";
	public static final String KEY_CLOUDLIST_SORT = "cloud_sort";
	public static final String KEY_ACTIVE_PANE = "active_pane";
	public static final String KEY_SHARE_FOLDER = "share_folder";
	public static final String KEY_SHARE_FOLDERID = "share_folder_id";
	public static final String KEY_SK_ARM = "sk_arm";
	public static final String KEY_VIEW_MODE_CLOUD = "view_mode_cloud";
	public static final String KEY_VIEW_MODE_LOCAL = "view_mode_local";
	public static final String KEY_VIEW_PANE_MODE = "view_pane_mode";
	public static final String KEY_TRANS_MODE = "trans_mode";
	public static final String KEY_OVERWRITE_MODE = "overwrite_mode";
	public static final String KEY_AUTO_CAMERAUPLOAD = "auto_upload_camera";
	public static final String KEY_DATA_USAGE_TYPE = "data_usage_type";
	public static final String KEY_APP_VERSION = "package_version";
	public static final String KEY_STROAGE_QUOTA = "storage_quota";
	public static final String KEY_CAMERA_FOLDER = "camera_folder";
    
	private ListPreference mLocalListSort;
	private ListPreference mCloudListSort;
	private CheckBoxPreference mViewModeCloud;
	private CheckBoxPreference mViewModeLocal;
	private CheckBoxPreference mTransMode;
	private CheckBoxPreference mOverwriteMode;
	private CheckBoxPreference mAutoCameraUpload;
	private ListPreference mDataUsageType;
	private Preference mAppVersion;
	private ListPreference mCameraFolder;
	private Preference mShareFolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before the findPreference calls, because the screen holds no preferences until
		// this inflates them.
		addPreferencesFromResource(R.xml.preferences);
		
		PreferenceScreen preferScreen =  getPreferenceScreen();
		
		// mAppVersion and mShareFolder are dereferenced at once, so both keys must exist in the
		// XML; the casts below also require each key to be declared with the matching preference
		// type, or a ClassCastException is thrown.
		mAppVersion = preferScreen.findPreference(KEY_APP_VERSION);
    	mAppVersion.setOnPreferenceClickListener(this); 
		mViewModeCloud = (CheckBoxPreference) preferScreen.findPreference(KEY_VIEW_MODE_CLOUD);
		mViewModeLocal = (CheckBoxPreference) preferScreen.findPreference(KEY_VIEW_MODE_LOCAL);
		mLocalListSort = (ListPreference) preferScreen.findPreference(KEY_LOCALLIST_SORT);
		mCloudListSort = (ListPreference) preferScreen.findPreference(KEY_CLOUDLIST_SORT);
		mShareFolder = preferScreen.findPreference(KEY_SHARE_FOLDER);
		mShareFolder.setOnPreferenceClickListener(this);
		mTransMode = (CheckBoxPreference) preferScreen.findPreference(KEY_TRANS_MODE);
		mOverwriteMode = (CheckBoxPreference) preferScreen.findPreference(KEY_OVERWRITE_MODE);
		mAutoCameraUpload = (CheckBoxPreference) preferScreen.findPreference(KEY_AUTO_CAMERAUPLOAD);
		mDataUsageType = (ListPreference) preferScreen.findPreference(KEY_DATA_USAGE_TYPE);
		mCameraFolder = (ListPreference) preferScreen.findPreference(KEY_CAMERA_FOLDER);

		// These three summaries are set only here, not refreshed in onResume.
		getVersion();
		getStorageQuota();
		updateShareFolder();
	}
	
	/**
	 * Shows the default device-info text at once, then calls getQuotaInfo on a new thread and
	 * posts the finished text back with runOnUiThread, since preference views may only be changed
	 * on the UI thread. If getQuotaInfo returns null the default text stays.
	 */
	private void getStorageQuota() {
		setStringSummary(EditPreferences.KEY_STROAGE_QUOTA, getResources().getString(R.string.device_info_default));
		new Thread() {
			@Override
			public void run() {
				DropboxManager cloudManager = DropboxManager.getInstance();
				final DropboxQuotaInfo quota = cloudManager.getQuotaInfo(EditPreferences.this);
				if (quota != null) {
					// Joins three label and size pairs (quota, normal, shared), each size
					// formatted by Formatter.formatFileSize, separated by " , ".
					final String quotaString = new StringBuilder()
				        .append(getResources().getString(R.string.storage_total))
				        .append(Formatter.formatFileSize(EditPreferences.this, quota.quota))
					    .append(" , ")
				        .append(getResources().getString(R.string.storage_free))
					    .append(Formatter.formatFileSize(EditPreferences.this, quota.normal))
					    .append(" , ")
				        .append(getResources().getString(R.string.storage_shared))
				        .append(Formatter.formatFileSize(EditPreferences.this, quota.shared))
				        .toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setStringSummary(EditPreferences.KEY_STROAGE_QUOTA, quotaString);
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Offers every mount point that has an existing DCIM folder. If none is found, the external
	 * storage DCIM path is added even if it does not exist, so the list is never empty. entries[0]
	 * and folders.get(0) rely on that.
	 */
	private void getCameraFolder(String oldvalues) {
		MountInfoManager mountInfoManager = new MountInfoManager();
		ArrayList<String> folders = new ArrayList<String>();
		for (int i = 0 ; i < mountInfoManager.size() ; i++) {
			// Environment.DIRECTORY_DCIM is "DCIM", so a mount point /mnt/sdcard yields the
			// candidate /mnt/sdcard/DCIM.
			String camerafolder = mountInfoManager.getMountPointAt(i) + "/" + Environment.DIRECTORY_DCIM;
			File folder = new File(camerafolder);
			if (folder.exists()) {
				folders.add(camerafolder);
			}
		}
		if (folders.size() < 1) {
			folders.add(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM);
		}
		
		String[] entries = new String[folders.size()];
		folders.toArray(entries);
		
		mCameraFolder.setEntries(entries);
		// The paths serve both as shown labels and as stored values, so the saved setting is the
		// full folder path.
		mCameraFolder.setEntryValues(entries);
		mCameraFolder.setSummary(entries[0]);
		// The picker is enabled only when there is more than one candidate to choose from.
		if (entries.length > 1) {
			mCameraFolder.setEnabled(true);
		} else {
			mCameraFolder.setEnabled(false);
		}
		
		// A stored path that is no longer among the candidates falls back to the first one, which
		// updateCameraFolder then writes back through setValue.
		if (!folders.contains(oldvalues)) {
			oldvalues = folders.get(0);
		}
		updateCameraFolder(oldvalues);
	}
	
	/**
	 * Shows the chosen path itself as the summary; the null check skips everything if the
	 * preference was not found.
	 */
	private void updateCameraFolder(String value) {
		if (mCameraFolder != null) {
			mCameraFolder.setValue(value);
			mCameraFolder.setSummary(value);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Values may have changed while paused with no listener registered, so every tracked
		// setting is reloaded here. The defaults passed must match those used in
		// onSharedPreferenceChanged, or a missing key would show differently after a resume than
		// after a change.
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		if (prefs != null) {
			updateCloudViewMode(prefs.getBoolean(KEY_VIEW_MODE_CLOUD, true));
			updateLocalViewMode(prefs.getBoolean(KEY_VIEW_MODE_LOCAL, true));
			updateSortBy(mLocalListSort, prefs.getString(KEY_LOCALLIST_SORT, "0"));
			updateSortBy(mCloudListSort, prefs.getString(KEY_CLOUDLIST_SORT, "0"));
			updateTransMode(prefs.getBoolean(KEY_TRANS_MODE, true));
			updateOverwriteMode(prefs.getBoolean(KEY_OVERWRITE_MODE, false));
			updateAutoCameraUpload(prefs.getBoolean(KEY_AUTO_CAMERAUPLOAD, false));
			updateDataUsageType(prefs.getString(KEY_DATA_USAGE_TYPE, "0"));
			getCameraFolder(prefs.getString(KEY_CAMERA_FOLDER, Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM));
		}
		
		// Registering only after the refresh means the setChecked and setValue writes made above
		// do not come back through onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume so the listener is never left attached to a
		// paused activity.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Dispatches on the changed key to the matching update helper. Keys not listed, such as the
	 * share folder keys, are ignored, which is why resetShareFolder refreshes its summary itself.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		if (key.equals(KEY_VIEW_MODE_CLOUD)) {
			updateCloudViewMode(sharedPreferences.getBoolean(KEY_VIEW_MODE_CLOUD, true));
		} else if (key.equals(KEY_VIEW_MODE_LOCAL)) {
			updateLocalViewMode(sharedPreferences.getBoolean(KEY_VIEW_MODE_LOCAL, true));
		}  else if (key.equals(KEY_LOCALLIST_SORT)) {
			updateSortBy(mLocalListSort, sharedPreferences.getString(KEY_LOCALLIST_SORT, "0"));
		} else if (key.equals(KEY_CLOUDLIST_SORT)) {
			updateSortBy(mCloudListSort, sharedPreferences.getString(KEY_CLOUDLIST_SORT, "0"));
		} else if (key.equals(KEY_TRANS_MODE)) {
			updateTransMode(sharedPreferences.getBoolean(KEY_TRANS_MODE, true));
		} else if (key.equals(KEY_OVERWRITE_MODE)) {
			updateOverwriteMode(sharedPreferences.getBoolean(KEY_OVERWRITE_MODE, false));
		} else if (key.equals(KEY_AUTO_CAMERAUPLOAD)) {
			updateAutoCameraUpload(sharedPreferences.getBoolean(KEY_AUTO_CAMERAUPLOAD, false));
		} else if (key.equals(KEY_DATA_USAGE_TYPE)) {
			updateDataUsageType(sharedPreferences.getString(KEY_DATA_USAGE_TYPE, "0"));
		} else if (key.equals(KEY_CAMERA_FOLDER)) {
			updateCameraFolder(sharedPreferences.getString(KEY_CAMERA_FOLDER, Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM));
		}
	}
	
	/**
	 * true shows the list summary and false the grid summary; updateLocalViewMode below uses the
	 * same mapping for the local pane.
	 */
	private void updateCloudViewMode(boolean mode) {
		if (mViewModeCloud != null) {
			mViewModeCloud.setChecked(mode);
			if (mode) {
				mViewModeCloud.setSummary(R.string.viewmode_list);
			} else {
				mViewModeCloud.setSummary(R.string.viewmode_grid);
			}
		}
	}
	
	private void updateLocalViewMode(boolean mode) {
		if (mViewModeLocal != null) {
			mViewModeLocal.setChecked(mode);
			if (mode) {
				mViewModeLocal.setSummary(R.string.viewmode_list);
			} else {
				mViewModeLocal.setSummary(R.string.viewmode_grid);
			}
		}
	}
	
	/**
	 * true shows the background transfer summary, false the interactive one.
	 */
	private void updateTransMode(boolean mode) {
		if (mTransMode != null) {
			mTransMode.setChecked(mode);
			if (mode) {
				mTransMode.setSummary(R.string.transmode_background);
			} else {
				mTransMode.setSummary(R.string.transmode_interaction);
			}
		}
	}
	
	/**
	 * true shows the force-overwrite summary, false the skip summary.
	 */
	private void updateOverwriteMode(boolean mode) {
		if (mOverwriteMode != null) {
			mOverwriteMode.setChecked(mode);
			if (mode) {
				mOverwriteMode.setSummary(R.string.overwrite_force);
			} else {
				mOverwriteMode.setSummary(R.string.overwrite_skip);
			}
		}
	}
	
	/**
	 * Sets the checkbox and picks the on or off summary for automatic camera upload.
	 */
	private void updateAutoCameraUpload(boolean mode) {
		if (mAutoCameraUpload != null) {
			mAutoCameraUpload.setChecked(mode);
			if (mode) {
				mAutoCameraUpload.setSummary(R.string.auto_upload_camera_on);
			} else {
				mAutoCameraUpload.setSummary(R.string.auto_upload_camera_off);
			}
		}
	}
	
	/**
	 * Reads versionName for this package; if the lookup throws, the summary keeps whatever the XML
	 * declared.
	 */
	private void getVersion() {
		PackageManager pm = this.getBaseContext().getPackageManager();
		PackageInfo pi;		

		try {
			pi = pm.getPackageInfo(this.getBaseContext().getPackageName(), 0);
			setStringSummary(KEY_APP_VERSION, pi.versionName);
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any RuntimeException from setting the summary is answered by setting the default device-info
	 * text on the same preference instead.
	 */
	private void setStringSummary(String preference, String value) {
		try {
			findPreference(preference).setSummary(value);
		}catch (RuntimeException e) {
			findPreference(preference).setSummary(getResources().getString(R.string.device_info_default));
		}
	}
	
	/**
	 * Searches sort_values case-insensitively for value and shows the title at the same index in
	 * sort_titles, so the two arrays must stay parallel. For example, "0" matching values[0] shows
	 * titles[0]. value must be one of sort_values, since titleindex is then used directly as an
	 * array index.
	 */
	private void updateSortBy(ListPreference listPrefer, String value) {
		int size;
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.sort_values);
		String[] titles = res.getStringArray(R.array.sort_titles);
		
		int titleindex = -1;
		size = values.length;
		for (int index = 0 ; index < size ; index++ ) {
			if (values[index].compareToIgnoreCase(value) == 0) {
				titleindex = index;
				break;
			}
		}
		
		listPrefer.setValue(value);
		listPrefer.setSummary(titles[titleindex]);
	}
	
	/**
	 * Same lookup as updateSortBy over datatype_values and datatype_titles, but returns early when
	 * the preference was not found.
	 */
	private void updateDataUsageType(String value) {
		int size;
		if (mDataUsageType == null) {
			return;
		}
		
		Resources res = getResources();
		String[] values = res.getStringArray(R.array.datatype_values);
		String[] titles = res.getStringArray(R.array.datatype_titles);
		
		int titleindex = -1;
		size = values.length;
		for (int index = 0 ; index < size ; index++ ) {
			if (values[index].compareToIgnoreCase(value) == 0) {
				titleindex = index;
				break;
			}
		}
		
		mDataUsageType.setValue(value);
		mDataUsageType.setSummary(titles[titleindex]);
	}
	
    /**
     * When not forced, this compares the installed versionCode with the one stored in the private
     * "VER" prefs and stores the new code. For example, stored 12 and installed 13 shows the
     * notice and stores 13. The next call sees 13 < 13 and shows nothing. On first run the stored
     * value is 0. When forced, version stays 0 and the stored version is left untouched.
     */
    public static void ShowUpdate(Context context, boolean bForce) {
    	int version = 0;
        int oldVersion = 0;
        
        // A separate private file named "VER", apart from the default preferences this screen
        // edits.
        SharedPreferences pref =  context.getSharedPreferences("VER", Activity.MODE_PRIVATE);
        try {
        	if (!bForce) {
	        	PackageManager pm = context.getPackageManager();
	        	PackageInfo packageInfo =  pm.getPackageInfo(context.getPackageName(), 0);
	            version = packageInfo.versionCode;
	        
	            oldVersion = pref.getInt("version", 0);
	            SharedPreferences.Editor edit = pref.edit();
	            edit.putInt("version", version);
	            // The new code is saved before the notice is started, so it is recorded even if
	            // starting the notice fails.
	            edit.commit();
        	}
            
            if (oldVersion < version || bForce) 
            { 
                // The cast requires context to be an Activity; any exception, including a failed
                // cast or missing package info, is swallowed by the empty catch and nothing is
                // shown.
                Intent i = new Intent(context, UpdateNotify.class);
                ((Activity)context).startActivityForResult(i, 0); 
            } 
        }catch (Exception e) { }
    }

	/**
	 * Only the version and share folder rows register this listener. Keys are compared ignoring
	 * case, and true is returned for every click, marking it as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equalsIgnoreCase(KEY_APP_VERSION)) {
			ShowUpdate(this, true);
		} else if (preference.getKey().equalsIgnoreCase(KEY_SHARE_FOLDER)) {
			// Only the OK button resets the share folder; cancel has no listener and just
			// dismisses the dialog.
			new AlertDialog.Builder(this)
            .setTitle(R.string.share_folder)
            .setMessage(R.string.reset_share_folder)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						resetShareFolder();
					}
            	}
            ).setNegativeButton(android.R.string.cancel, null).show();
		}
		   
		return true;
	}
	
	/**
	 * Reads the default shared preferences; when no share folder is stored, the literal "dropbox"
	 * is shown instead.
	 */
	private void updateShareFolder() {
		String shareFolder = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SHARE_FOLDER, null);
		
		if (shareFolder == null) {
			shareFolder = "dropbox";
		}
		setStringSummary(KEY_SHARE_FOLDER, shareFolder);
	}
	
	/**
	 * Removes the folder name and its id in one commit so they are cleared together. The summary
	 * is then refreshed by hand, because onSharedPreferenceChanged ignores these keys; afterwards
	 * it shows "dropbox".
	 */
	protected void resetShareFolder() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(KEY_SHARE_FOLDER);
        edit.remove(KEY_SHARE_FOLDERID);
        edit.commit();
        updateShareFolder();
	}
}
