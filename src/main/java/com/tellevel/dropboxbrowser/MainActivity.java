/*
 * Drives a two-pane file browser that lists a cloud folder through DropboxManager and CloudAdapter
 * beside a local folder through FileListAdapter, and moves selected items between them with upload
 * and download buttons. onCreate finds the views and restores the view, pane and orientation
 * choices from the default SharedPreferences. A delayed INIT_ACTIVITY message then opens the last
 * cloud folder through a ScanDialog, and that dialog's dismissal reattaches the cloud adapter and
 * saves the path. onResume reopens the last local folder and registers a receiver for
 * transfer-finished broadcasts, while a second receiver, held from onCreate to onDestroy, reacts
 * to operation results by reloading one of the panes. Adapters, manager and ad manager survive
 * rotation through onRetainNonConfigurationInstance.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils.TruncateAt;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.service.TransStatusActivity;
import com.tellevel.ui.ActionItem;
import com.tellevel.ui.QuickAction;
import com.tellevel.ui.QuickActionVertical;
import com.tellevel.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class MainActivity extends Activity {
	
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Message code posted 500 ms after onCreate when the cloud pane has not yet been initialised;
	 * handleMessage turns it into InitDelayed, which loads the last cloud folder. onPause removes
	 * it, so a scan never starts after the activity has left the foreground.
	 */
	private static final int INIT_ACTIVITY = 1;
	/**
	 * Message code that each quick-action and pane-menu item sends 100 ms after running its work;
	 * handleMessage then calls closeQuickActionBar, which dismisses whichever bar and menu exist.
	 */
	private static final int QICKACTIONBAR_CLOSE = 11;
	public static final String EXTRA_DO_AUTOCAMERA_UPLOAD = "DropboxBrowser.DoAudioCameraUpload";
	/**
	 * Suffix compared against the lower-cased file name in onLocalListClicked, so App.APK and
	 * app.apk both go to Util.installAPP instead of Util.launchLocalFile.
	 */
	public final static String APK_EXTENTION = ".apk";
	
	private CloudAdapter mCloudAdapter;
	private FileListAdapter mListAdapter;
	
	private DropboxManager		mCloudManager;
	
	private LinearLayout mLayoutWorkarea;
	private RelativeLayout mLayourLocal;
	private RelativeLayout mLayourCloud;
	private LinearLayout mLayoutDivide;
	
	/**
	 * Static so that the first visible local row and its pixel offset captured in onDestroy
	 * survive into the next instance's onCreate. A row of -1 means there is nothing to restore,
	 * and onCreate puts -1 back after restoring, so each saved position is applied once.
	 */
	private static int mLastListPosCourse = -1;
	private static int mLastListPosFine = -1;
	
	/**
	 * Same pair for the cloud pane. In list mode both values are restored with
	 * setSelectionFromTop; in grid mode onCreate restores only the row through setSelection.
	 */
	private static int mCloudLastListPosCourse = -1;
	private static int mCloudLastListPosFine = -1;

	/**
	 * ScanDialog of the cloud folder scan now in progress, replaced by each setCloudFolder call;
	 * onPause cancels it, dismisses it and drops the reference, so no scan outlives the visible
	 * activity.
	 */
	private ScanDialog mCloudScanDialog;
	
	private TextView mLocalCurrentPosition;
	/**
	 * Second local path label; setFolder always gives it the same marquee setup and text as
	 * mLocalCurrentPosition.
	 */
	private TextView mLocalCurrentPosition2;
	private ListView mlvLocal;
	private GridView mGvLocal;
	private ImageButton mLocalFolderUp;
	
	private TextView mCloudCurrentPosition;
	private TextView mCloudCurrentPosition2;
	private ListView mlvCloud;
	private GridView mGvCloud;
	private ImageButton mCloudFolderUp;
	private ImageButton mBtnUpload;
	private ImageButton mBtnDownload;
	private ImageButton mBtnCloudMulti;
	private ImageButton mBtnLocalMulti;
	private ImageButton mBtnCloudDelete;
	private ImageButton mBtnLocalDelete;
	private ImageButton mBtnCloudMenu;
	private ImageButton mBtnLocalMenu;
	private QuickAction mQuickAction;	
	/**
	 * Multi-select flags for each pane. When false, a tap opens the item and a long click first
	 * clears the other selections; switching a flag to false also clears every selection in that
	 * pane's adapter.
	 */
	private boolean mbMultiSelectModeCloud = false;
	private boolean mbMultiSelectModeLocal = false;
	/**
	 * true shows the cloud pane as a ListView, false as a GridView; persisted under
	 * view_mode_cloud and reread in onCreate and onResume.
	 */
	private boolean mbCloudViewMode = true;
	/**
	 * Index into the sort_titles array, persisted as a string under cloud_sort. Folder navigation
	 * passes -1, which is kept here and passed to the adapter but never written to the preference.
	 */
	private int mCloudSortBy = 0;
	private int mLocalSortBy = 0;
	private boolean mbLocalViewMode = true;
	/**
	 * Holds whichever custom dialog was built last (delete confirmation, rename, new folder or
	 * missing camera folder warning) so its buttons, its cancel listener and onDestroy can dismiss
	 * it.
	 */
	private Dialog mAlerDialog = null;
	/**
	 * Read from trans_mode in onResume, default true. true sends transfers through DownloadAddTask
	 * and UploadAddTask; false runs DownloadAsyncTask and UploadAsyncTask directly.
	 */
	private boolean mbTransMode = false;
	private boolean mbAutoCameraUpload = false;
	/**
	 * Set by saveCloudCurrnetPath after a cloud scan and carried across rotation, so a recreated
	 * activity skips the delayed initial scan and keeps the retained listing.
	 */
	private boolean mbInitCloud = false;
	
	private View mLayoutTab;
	private LinearLayout mCloudTab;
	private LinearLayout mLocalTab;
	private View mLayoutCloudPosition;
	private View mLayoutLocalPosition;
	/**
	 * true shows both panes with the tab strip hidden; false shows the tabs and only the pane
	 * chosen by mbActivePane. Persisted under view_pane_mode.
	 */
	private boolean mbPaneViewMode;
	/**
	 * Meaningful only in tab mode: true shows the local pane, false the cloud pane. Persisted
	 * under active_pane, default false.
	 */
	private boolean mbActivePane;
	
	/**
	 * Filled from Util.getStatusBarHeight the first time a pane menu opens; 0 means it has not
	 * been measured yet, and later menus reuse the cached value.
	 */
	private int mStatusBarHeight;

	private AdManager mAdManager = null;
	private QuickActionVertical mQuickActionMenu;

	/**
	 * Created while the activity is constructed on the main thread, so both delayed actions run on
	 * the UI thread where they may touch views.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case INIT_ACTIVITY:	
				InitDelayed();
				break;
			case QICKACTIONBAR_CLOSE:
				closeQuickActionBar();
				break;
			}
		}
	};
	 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only on a fresh start, not on recreation, reapplies the orientation that
        // updateUIbyOrientation last saved, defaulting to sensor landscape. Calling
        // setRequestedOrientation with a different value can trigger a configuration change, after
        // which savedInstanceState is non-null and this block is skipped.
        if(savedInstanceState==null){
	        // orientation
	   		int curOrient = getRequestedOrientation();
	   		int lastOrient = prefs.getInt("lastorientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	   		if(curOrient!=lastOrient){
	   			setRequestedOrientation(lastOrient);
	   		}
        }
                
        setContentView(R.layout.main);		
		
		// After a rotation reuses the two adapters, the manager, the init flag and the ad manager
		// stored by onRetainNonConfigurationInstance, so listings and login state are not rebuilt;
		// each object still null afterwards is created fresh below.
		final Object o = getLastNonConfigurationInstance();
		if (o != null) {
			@SuppressWarnings("unchecked")
			final
			HashMap<String, Object> map = (HashMap<String, Object>) o;			
			mListAdapter = (FileListAdapter) map.get("mListAdapter");
			mCloudAdapter = (CloudAdapter) map.get("mCloudAdapter");
			mCloudManager = (DropboxManager) map.get("mCloudManager");	
			mbInitCloud = ((Boolean) map.get("mbInitCloud")).booleanValue();
			mAdManager = (AdManager) map.get("mAdManager");
		}
		
		if(mAdManager==null){
			mAdManager = new AdManager();
		}
		String curLanguage = this.getResources().getConfiguration().locale.getLanguage();
		// init runs on every creation, including with a retained manager, and gets the language
		// code of the current locale.
		mAdManager.init(this, curLanguage);
		
		if(mCloudManager==null){
			mCloudManager = new DropboxManager();
		}
		
		if (mListAdapter == null) {
			mListAdapter = new FileListAdapter(this);
        }
		if (mCloudAdapter == null) {
			// The cloud adapter gets the same DropboxManager instance the activity uses for
			// navigation, uploads and deletes.
			mCloudAdapter = new CloudAdapter(this, mCloudManager);
        }
		
		
		mLayoutTab = findViewById(R.id.layouttab);
		mCloudTab = (LinearLayout) findViewById(R.id.layouttab_cloudposition);
		mCloudTab.setOnClickListener(mChangeTabListener);
		mLocalTab = (LinearLayout) findViewById(R.id.layouttab_localposition);
		mLocalTab.setOnClickListener(mChangeTabListener);
		
		mLayoutCloudPosition = findViewById(R.id.layout_cloudposition);
		mLayoutLocalPosition = findViewById(R.id.layout_localposition);
		
		mLayoutWorkarea = (LinearLayout) findViewById(R.id.layoutworkarea);
		mLayourCloud = (RelativeLayout) findViewById(R.id.layoutcloud);
		mLayourLocal = (RelativeLayout) findViewById(R.id.layoutlocal);
		mLayoutDivide = (LinearLayout) findViewById(R.id.layoutdivide);
		
		mLocalCurrentPosition = (TextView) this.findViewById(R.id.text_position_lp);
		mLocalCurrentPosition2 = (TextView) this.findViewById(R.id.text_position_lp2);
		mLocalFolderUp = (ImageButton) findViewById(R.id.btn_local_up);
        mLocalFolderUp.setOnClickListener(mLocalFolderUpListener);
        
        mCloudCurrentPosition = (TextView) this.findViewById(R.id.text_position_cp);
        mCloudCurrentPosition2 = (TextView) this.findViewById(R.id.text_position_cp2);
        
        // Each layout preference falls back to its default when absent: list view for the cloud
        // pane, both panes shown, cloud tab active.
        if(prefs.contains("view_mode_cloud")){
    		mbCloudViewMode = prefs.getBoolean("view_mode_cloud", true);
	    } else {
	    	mbCloudViewMode = true;
	    }
        
        if(prefs.contains("view_pane_mode")){
    		mbPaneViewMode = prefs.getBoolean("view_pane_mode", true);
	    } else {
	    	mbPaneViewMode = true;
	    }
        
        if(prefs.contains("active_pane")){
    		mbActivePane = prefs.getBoolean("active_pane", false);
	    } else {
	    	mbActivePane = false;
	    }
        
        // bSave false avoids writing back the value just read. These calls need only the list,
        // grid, tab and pane views found above, not the buttons looked up later.
        setCloudViewMode(mbCloudViewMode, false);
        setPaneViewMode(mbPaneViewMode);
        
        if(prefs.contains("view_mode_local")){
    		mbLocalViewMode = prefs.getBoolean("view_mode_local", true);
	    } else {
	    	mbLocalViewMode = true;
	    }
        setLocalViewMode(mbLocalViewMode, false);
        
        mbAutoCameraUpload = prefs.getBoolean("auto_upload_camera", false);
        
        mCloudFolderUp = (ImageButton) findViewById(R.id.btn_cloud_up);
        mCloudFolderUp.setOnClickListener(mCloudFolderUpListener);
        mBtnUpload = (ImageButton) findViewById(R.id.btn_upload);
        mBtnUpload.setOnClickListener(mBtnUploadListener);
        mBtnDownload = (ImageButton) findViewById(R.id.btn_down);
        mBtnDownload.setOnClickListener(mBtnDownloadListener);
        
        mBtnCloudMulti = (ImageButton) findViewById(R.id.btn_cloud_multi);
        mBtnCloudMulti.setOnClickListener(mBtnCloudMultiListener);
        mBtnLocalMulti = (ImageButton) findViewById(R.id.btn_local_multi);
        mBtnLocalMulti.setOnClickListener(mBtnLocalMultiListener);
        
        mBtnCloudDelete = (ImageButton) findViewById(R.id.btn_cloud_delete);
        mBtnCloudDelete.setOnClickListener(mBtnCloudDeleteListener);
        mBtnLocalDelete = (ImageButton) findViewById(R.id.btn_local_delete);
        mBtnLocalDelete.setOnClickListener(mBtnLocalDeleteListener);
        
        mBtnCloudMenu = (ImageButton) findViewById(R.id.btn_cloud_menu);
        mBtnCloudMenu.setOnClickListener(mBtnCloudMenuListener);
        mBtnLocalMenu = (ImageButton) findViewById(R.id.btn_local_menu);
        mBtnLocalMenu.setOnClickListener(mBtnLocalMenuListener);
        
        // Must come after the upload and download buttons are found, because it sets their arrow
        // icons; it also stores the requested orientation as lastorientation.
        updateUIbyOrientation();
        
        // Restores the local scroll position saved by the previous instance's onDestroy, e.g. row
        // 12 with its top 30 px above the list edge, then marks the static value used.
        if(mLastListPosCourse>=0){
        	mlvLocal.setSelectionFromTop(mLastListPosCourse, mLastListPosFine);
        	mLastListPosCourse = -1;
        }
        
        if(mCloudLastListPosCourse>=0){
        	if(mbCloudViewMode){
        		mlvCloud.setSelectionFromTop(mCloudLastListPosCourse, mCloudLastListPosFine);
        	} else {
        		mGvCloud.setSelection(mCloudLastListPosCourse);
        	}
        	mCloudLastListPosCourse = -1;
        }
		
        // Registered here and unregistered in onDestroy, so operation results reach
        // doHandleSkydriveMessage even while the activity is paused, unlike mIntentReceiver, which
        // exists only between onResume and onPause.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("bolero.intent.action.SKYDRIVEMESSAGE");
        this.registerReceiver(mSkyDriveReceiver, intentfilter);        	
        
        // Both flags start false on every new instance, so these calls set the single-select icons
        // and clear any selection still held by retained adapters.
        changeCloudMulti(mbMultiSelectModeCloud);
        changeLocalMulti(mbMultiSelectModeLocal);
        // Skipped when a retained cloud pane has already loaded a folder, because the retained
        // adapter still holds its listing.
        if(!mbInitCloud){
        	mHandler.sendEmptyMessageDelayed(INIT_ACTIVITY, 500);
        }
    }
    
    /**
     * Shows the sort_titles choices with the current order checked; when mCloudSortBy is -1 no
     * entry starts checked. Picking the entry already in use only closes the dialog; any other
     * entry goes through setCloudFolderSort, which stores it and resorts the adapter.
     */
    private void dialogCloudOrder(){
    	new AlertDialog.Builder(this).setIcon(R.drawable.ic_home).setTitle(R.string.sort_title).setSingleChoiceItems(R.array.sort_titles, mCloudSortBy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(mCloudSortBy!=whichButton){
            		setCloudFolderSort(whichButton);
                }
        		dialog.dismiss();
            }
        }).show();
	}
    
    /**
     * Local counterpart of dialogCloudOrder, checked against mLocalSortBy and applied through
     * setLocalFolderSort.
     */
    private void dialogLocalOrder(){
    	new AlertDialog.Builder(this).setIcon(R.drawable.ic_home).setTitle(R.string.sort_title).setSingleChoiceItems(R.array.sort_titles, mLocalSortBy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(mLocalSortBy!=whichButton){
            		setLocalFolderSort(whichButton);
                }
        		dialog.dismiss();
            }
        }).show();
	}
    
    /**
     * Builds a vertical menu anchored to the pressed button with six actions in fixed order:
     * create folder, select all, unselect all, sort, toggle view, go to top. Each action does its
     * work and then queues QICKACTIONBAR_CLOSE, so the menu closes 100 ms later rather than inside
     * its own click callback.
     */
    protected void popupCloudMenu(View v) {
    	final Resources res = getResources();
		ActionItem infoAction = new ActionItem();		
		infoAction.setTitle(res.getString(R.string.create_folder));
		infoAction.setIcon(res.getDrawable(R.drawable.ic_createfolder));
		infoAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				createCloudFolder();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem selsecAllAction = new ActionItem();		
		selsecAllAction.setTitle(res.getString(R.string.select_all));
		selsecAllAction.setIcon(res.getDrawable(R.drawable.ic_selectall));
		selsecAllAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				selectAllCloud();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem unselsecAllAction = new ActionItem();		
		unselsecAllAction.setTitle(res.getString(R.string.unselect_all));
		unselsecAllAction.setIcon(res.getDrawable(R.drawable.ic_selectnone));
		unselsecAllAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				unselectAllCloud();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem changeViewAction = new ActionItem();		
		// The toggle offers the opposite of the current mode: in list mode it shows the grid title
		// and thumbnail icon, in grid mode the list title and icon.
		if(mbCloudViewMode) {
			changeViewAction.setTitle(res.getString(R.string.viewmode_grid));
			changeViewAction.setIcon(res.getDrawable(R.drawable.ic_thumb));
		} else {
			changeViewAction.setTitle(res.getString(R.string.viewmode_list));
			changeViewAction.setIcon(res.getDrawable(R.drawable.ic_list));
		}
		changeViewAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				setCloudViewMode(!mbCloudViewMode, true);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem goTopAction = new ActionItem();		
		goTopAction.setTitle(res.getString(R.string.go_top_folder));
		goTopAction.setIcon(res.getDrawable(R.drawable.ic_dropbox));
		goTopAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {
				// Passes a null path id with CLOUD_TOP_FILE, the same call goCloudParentFolder
				// makes when there is no parent id. The -1 sort keeps the stored cloud_sort value.
				setCloudFolder(DropboxManager.CLOUD_TOP_FILE, null, -1);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem goSortAction = new ActionItem();		
		goSortAction.setTitle(res.getString(R.string.sort_title));
		goSortAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_sort_by_size));
		goSortAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				dialogCloudOrder();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		// Measured once and cached, since both pane menus need the status bar height to place the
		// vertical menu.
		if(mStatusBarHeight==0){
			mStatusBarHeight = Util.getStatusBarHeight(getWindow());	
		}
		mQuickActionMenu = new QuickActionVertical(v, mStatusBarHeight);
		mQuickActionMenu.addActionItem(infoAction);
		mQuickActionMenu.addActionItem(selsecAllAction);
		mQuickActionMenu.addActionItem(unselsecAllAction);
		mQuickActionMenu.addActionItem(goSortAction);
		mQuickActionMenu.addActionItem(changeViewAction);
		mQuickActionMenu.addActionItem(goTopAction);
		mQuickActionMenu.show();		
	}
    
    /**
     * Same menu as the cloud pane minus the go-to-top entry, acting on the local adapter, the
     * local view mode and the local sort dialog.
     */
    protected void popupLocalMenu(View v) {
    	final Resources res = getResources();
		ActionItem infoAction = new ActionItem();		
		infoAction.setTitle(res.getString(R.string.create_folder));
		infoAction.setIcon(res.getDrawable(R.drawable.ic_createfolder));
		infoAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				createLocalFolder();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem selsecAllAction = new ActionItem();		
		selsecAllAction.setTitle(res.getString(R.string.select_all));
		selsecAllAction.setIcon(res.getDrawable(R.drawable.ic_selectall));
		selsecAllAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				selectAllLocal();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem unselsecAllAction = new ActionItem();		
		unselsecAllAction.setTitle(res.getString(R.string.unselect_all));
		unselsecAllAction.setIcon(res.getDrawable(R.drawable.ic_selectnone));
		unselsecAllAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				unselectAllLocal();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem changeViewAction = new ActionItem();		
		if(mbLocalViewMode) {
			changeViewAction.setTitle(res.getString(R.string.viewmode_grid));
			changeViewAction.setIcon(res.getDrawable(R.drawable.ic_thumb));
		} else {
			changeViewAction.setTitle(res.getString(R.string.viewmode_list));
			changeViewAction.setIcon(res.getDrawable(R.drawable.ic_list));
		}
		changeViewAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				setLocalViewMode(!mbLocalViewMode, true);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		ActionItem goSortAction = new ActionItem();		
		goSortAction.setTitle(res.getString(R.string.sort_title));
		goSortAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_sort_by_size));
		goSortAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {				
				dialogLocalOrder();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		
		if(mStatusBarHeight==0){
			mStatusBarHeight = Util.getStatusBarHeight(getWindow());	
		}
		mQuickActionMenu = new QuickActionVertical(v, mStatusBarHeight);
		mQuickActionMenu.addActionItem(infoAction);
		mQuickActionMenu.addActionItem(selsecAllAction);
		mQuickActionMenu.addActionItem(unselsecAllAction);
		mQuickActionMenu.addActionItem(goSortAction);
		mQuickActionMenu.addActionItem(changeViewAction);
		mQuickActionMenu.show();		
	}

	/**
	 * Switches the local pane between ListView and GridView by attaching the shared
	 * FileListAdapter to one widget and detaching it from the other, so only the visible widget
	 * observes the adapter. Views are looked up again on each call, and listeners and the empty
	 * view are set on the active widget every time.
	 */
	private void setLocalViewMode(boolean bIsList, boolean bSave) {
		mbLocalViewMode = bIsList;
		mListAdapter.setViewMode(bIsList); 
        mlvLocal = (ListView) findViewById(R.id.locallistview);
        mGvLocal = (GridView) findViewById(R.id.localgrid);
        if(bIsList){
        	mlvLocal.setAdapter(mListAdapter);
        	mlvLocal.setOnItemClickListener(mItemClicklistener);
        	mlvLocal.setOnItemLongClickListener(mLocalListLongClicklistener);
        	mlvLocal.setEmptyView(findViewById(R.id.local_empty));
        	mlvLocal.setVisibility(View.VISIBLE);
        	mGvLocal.setAdapter(null);
        	mGvLocal.setVisibility(View.GONE);
        } else {
        	mGvLocal.setAdapter(mListAdapter);
        	mGvLocal.setOnItemClickListener(mItemClicklistener);
        	mGvLocal.setOnItemLongClickListener(mLocalListLongClicklistener);
        	mGvLocal.setEmptyView(findViewById(R.id.local_empty));
        	mGvLocal.setVisibility(View.VISIBLE);
        	mlvLocal.setAdapter(null);
        	mlvLocal.setVisibility(View.GONE);
        }
        // Forces the rows to be rebuilt after setViewMode, since the adapter object itself did not
        // change.
        mListAdapter.notifyDataSetChanged();
        // Callers pass false when the value was just read from preferences (onCreate, onResume)
        // and true when the user toggled it from the menu.
        if(bSave){
        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	Editor prefsEdit = prefs.edit();
	        if (prefsEdit != null) {
	        	prefsEdit.putBoolean("view_mode_local", mbLocalViewMode);
	        	prefsEdit.commit();
	        }
        }
	}
	
	/**
	 * Detaches the cloud adapter from both widgets while a scan refills it; the ScanDialog dismiss
	 * listener in setCloudFolder reattaches it through setCloudViewMode.
	 */
	private void disconnectAdapter(){
		if(mGvCloud!=null){
			mGvCloud.setAdapter(null);
		}
		if(mlvCloud!=null){
			mlvCloud.setAdapter(null);
		}
	}

	/**
	 * Cloud counterpart of setLocalViewMode: binds CloudAdapter to the list or the grid, hides the
	 * other widget, and saves view_mode_cloud only when bSave is true.
	 */
	private void setCloudViewMode(boolean bIsList, boolean bSave) {
		mbCloudViewMode = bIsList;
		mCloudAdapter.setViewMode(bIsList);
        mlvCloud = (ListView) findViewById(R.id.cloudlistview);
        mGvCloud = (GridView) findViewById(R.id.cloudgrid);
        if(bIsList){
        	mlvCloud.setAdapter(mCloudAdapter);
        	mlvCloud.setOnItemClickListener(mItemClickCloudlistener);
        	mlvCloud.setOnItemLongClickListener(mListLongClicklistener);
        	mlvCloud.setEmptyView(findViewById(R.id.cloud_empty));
        	mlvCloud.setVisibility(View.VISIBLE);
        	mGvCloud.setAdapter(null);
        	mGvCloud.setVisibility(View.GONE);
        } else {
        	mGvCloud.setAdapter(mCloudAdapter);
        	mGvCloud.setOnItemClickListener(mItemClickCloudlistener);
        	mGvCloud.setOnItemLongClickListener(mListLongClicklistener);
        	mGvCloud.setEmptyView(findViewById(R.id.cloud_empty));
        	mGvCloud.setVisibility(View.VISIBLE);
        	mlvCloud.setAdapter(null);
        	mlvCloud.setVisibility(View.GONE);
        }
        mCloudAdapter.notifyDataSetChanged();
        if(bSave){
        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	Editor prefsEdit = prefs.edit();
	        if (prefsEdit != null){
	        	prefsEdit.putBoolean("view_mode_cloud", mbCloudViewMode);
	        	prefsEdit.commit();
	        }
        }
	}
	
	/**
	 * Pane mode shows both panes, the divider and both path rows and hides the tabs; tab mode
	 * hides the path rows and lets setActivePane decide which single pane is visible. The mode is
	 * written to view_pane_mode on every call, including the one from onCreate.
	 */
	private void setPaneViewMode(boolean bPaneViewMode) {
		mbPaneViewMode = bPaneViewMode;
		
		if(mbPaneViewMode){
			mLayoutTab.setVisibility(View.GONE);
			mLayoutCloudPosition.setVisibility(View.VISIBLE);
			mLayoutLocalPosition.setVisibility(View.VISIBLE);
			mLayourCloud.setVisibility(View.VISIBLE);
			mLayoutDivide.setVisibility(View.VISIBLE);
			mLayourLocal.setVisibility(View.VISIBLE);
		} else {
			mLayoutTab.setVisibility(View.VISIBLE);
			mLayoutCloudPosition.setVisibility(View.GONE);
			mLayoutLocalPosition.setVisibility(View.GONE);
			setActivePane(mbActivePane);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("view_pane_mode", mbPaneViewMode);
		prefsEditor.commit();
	}
	
	/**
	 * Called from either tab. The tab of the visible pane is disabled by setActivePane and so
	 * receives no clicks, which makes each tap switch to the other pane.
	 */
	private void changePane(){
		setActivePane(!mbActivePane);
	}
	
	/**
	 * The tab of the visible pane is selected and disabled and the other tab stays enabled. The
	 * divider is hidden in both branches because only one pane is visible; setPaneViewMode shows
	 * it again when returning to pane mode.
	 */
	private void setActivePane(boolean bActivePane) {
		mbActivePane = bActivePane;
		
		if(mbActivePane)
		{
			mLayourCloud.setVisibility(View.GONE);
			mLayoutDivide.setVisibility(View.GONE);
			mLayourLocal.setVisibility(View.VISIBLE);
			mCloudTab.setEnabled(true);
			mCloudTab.setSelected(false);
			mLocalTab.setEnabled(false);
			mLocalTab.setSelected(true);
		} else {
			mLayourCloud.setVisibility(View.VISIBLE);
			mLayoutDivide.setVisibility(View.GONE);
			mLayourLocal.setVisibility(View.GONE);	
			mCloudTab.setEnabled(false);
			mCloudTab.setSelected(true);
			mLocalTab.setEnabled(true);
			mLocalTab.setSelected(false);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("active_pane", mbActivePane);
		prefsEditor.commit();
	}
	
    /**
     * Reopens the cloud folder id and top type saved by saveCloudCurrnetPath; with no saved path
     * the id is null.
     */
    protected void InitDelayed() {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String cloudFolderID = prefs.getString("lastcloudpath", null);
        int topFolderType = prefs.getInt("lastcloudtoptype", DropboxManager.CLOUD_TOP_FILE);
        // cloud_sort is stored as a string, so it is parsed here, e.g. "2" gives 2; this value,
        // not -1, is passed to setCloudFolder so the saved order is reapplied once the scan ends.
        mCloudSortBy = Integer.parseInt(prefs.getString("cloud_sort", "0"));
        setCloudFolder(topFolderType, cloudFolderID, mCloudSortBy);
        
        EditPreferences.ShowUpdate(this, false);
	}
    
    /**
     * Keys must match the ones onCreate reads back. mbInitCloud is boxed because the map holds
     * objects, and onCreate unboxes it whenever the map exists.
     */
    @Override
	public Object onRetainNonConfigurationInstance() {
		// Pass objects (such as adapters) that we don't want to re-create
		// across a screen orientation change
		final HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mListAdapter", mListAdapter);
		map.put("mCloudAdapter", mCloudAdapter);
		map.put("mCloudManager", mCloudManager);
		map.put("mbInitCloud", Boolean.valueOf(mbInitCloud));
		map.put("mAdManager", mAdManager);
		return map;
	}
    
    /**
     * Dismisses the last custom dialog, unregisters the receiver registered in onCreate, and
     * captures scroll positions into the static fields for the next instance's onCreate.
     */
    @Override
    protected void onDestroy() {
    	if (mAlerDialog != null) {
			mAlerDialog.dismiss();
		}
    	if (mSkyDriveReceiver != null) {
    		this.unregisterReceiver(mSkyDriveReceiver);	
		}		
    	
    	ListView lv = mlvLocal;
        if(lv != null){
        	// The row index plus the top of the first child lets setSelectionFromTop bring back a
        	// partly scrolled row; the offset is kept only when a child view exists.
        	mLastListPosCourse = lv.getFirstVisiblePosition();
            View cv = lv.getChildAt(0);
            if(cv != null){
            	mLastListPosFine = cv.getTop();
            }
        }
        
        if(mbCloudViewMode){
        	lv = mlvCloud;
            if(lv != null){
            	mCloudLastListPosCourse = lv.getFirstVisiblePosition();
                View cv = lv.getChildAt(0);
                if(cv != null){
                	mCloudLastListPosFine = cv.getTop();
                }
            }
        } else {
        	// In grid mode the stored offset comes from the grid's own top, and onCreate restores
        	// only the row index through setSelection.
        	mCloudLastListPosCourse = mGvCloud.getFirstVisiblePosition();
            mCloudLastListPosFine = mGvCloud.getTop();
        }
    	
        mAdManager.doDestory();
        
    	super.onDestroy();
    }

	/**
	 * Undoes onResume. unregisterReceiver throws IllegalArgumentException when the receiver is not
	 * registered, which is caught and logged.
	 */
	@Override
    protected void onPause() {
		if(mIntentReceiver!=null){
			 try{	
				 this.unregisterReceiver(mIntentReceiver);
			 } catch(IllegalArgumentException ie){
				 Log.e(TAG, ie.toString());
			 }
		}
		
		// Drops every pending handler message, including the delayed initial cloud scan and any
		// queued quick-action close.
		mHandler.removeMessages(INIT_ACTIVITY);
		mHandler.removeCallbacksAndMessages(null);
		
		// dismiss fires the dismiss listener set in setCloudFolder, which reattaches the cloud
		// adapter, reapplies the sort and saves the current path.
		if (mCloudScanDialog != null) {
			mCloudScanDialog.doCancel();
			mCloudScanDialog.dismiss();
			mCloudScanDialog = null;
		}
		mAdManager.endAdSolution();
		super.onPause();
	}

	/**
	 * Re-reads settings on every resume because the screen opened by settings() runs while this
	 * activity is paused. The view modes are reapplied only when they differ from the current
	 * fields.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean cloudViewMode = prefs.getBoolean("view_mode_cloud", true);
        if(cloudViewMode!=mbCloudViewMode){
        	setCloudViewMode(cloudViewMode, false);
        }
        boolean localViewMode = prefs.getBoolean("view_mode_local", true);
        if(localViewMode!=mbLocalViewMode){
        	setLocalViewMode(localViewMode, false);
        }
        
        // Refreshes the cloud path label, which shows the not_login text when the session is not
        // valid.
        updateCloudCurrentPath();
        
        // The local folder is rebuilt on every resume from lastpath, defaulting to the external
        // storage root, with bKeepSelection true so the current selection is kept.
        String lastPath = prefs.getString("lastpath", null);
		int sortOrder = Integer.parseInt(prefs.getString("local_sort", "0"));
		if(lastPath==null){
			lastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		setFolder(lastPath, sortOrder, true);
		
		// Resorts the cloud adapter without rescanning when the stored order differs from the one
		// in use.
		sortOrder = Integer.parseInt(prefs.getString("cloud_sort", "0"));
        if(sortOrder!=mCloudSortBy){
        	setCloudFolderSort(sortOrder);
        }
        
        mbTransMode = prefs.getBoolean("trans_mode", true);
        
        mbAutoCameraUpload = prefs.getBoolean("auto_upload_camera", false);
        // Starts or stops the monitor service to match auto_upload_camera on each resume.
        if (mbAutoCameraUpload) {
        	Util.startMonitorService(this);
        } else {
        	Util.stopMonitorService(this);
        }
        mAdManager.startAdSolution();
        
        // Registered only while resumed: a download-finished broadcast reloads the local pane and
        // an upload-finished broadcast rescans the cloud folder.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("bolero.intent.action.ACTION_DOWNLOAD_FINISHED");
        intentfilter.addAction("bolero.intent.action.ACTION_UPLOAD_FINISHED");
        this.registerReceiver(mIntentReceiver, intentfilter);
	}
	
	/**
	 * EasyTracker start and stop calls are wrapped so that a StackOverflowError or VerifyError
	 * thrown inside them is logged instead of ending the activity.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			EasyTracker.getInstance(this).activityStart(this);
		} catch(StackOverflowError ee) {
			Log.d(TAG, ee.getMessage());
		} catch(VerifyError ve){
			Log.d(TAG, ve.getMessage());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch(StackOverflowError ee) {
			Log.d(TAG, ee.getMessage());
		} catch(VerifyError ve){
			Log.d(TAG, ve.getMessage());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	    
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    // Sets the pane-change icon from the current mode: ic_pane2 in two-pane mode, ic_pane1 in
	    // tab mode.
	    final MenuItem item = menu.findItem(R.id.menu_panechange);
	    updateMenuPaneChange(item);
	    return super.onCreateOptionsMenu(menu);
	}

	private void updateMenuPaneChange(final MenuItem item) {
		if(item!=null){
			if(mbPaneViewMode) {
				item.setIcon(R.drawable.ic_pane2);
			} else {
				item.setIcon(R.drawable.ic_pane1);
			}
		}
	}
	
	/**
	 * Runs before each display of the menu, so the pane icon stays current and the logout entry is
	 * visible only while isLogined reports true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu item visibility
		MenuItem item = menu.findItem(R.id.menu_panechange);
		updateMenuPaneChange(item);
		if (mCloudManager != null) {
			item = menu.findItem(R.id.menu_logout);
			if (item != null) {
				if (!mCloudManager.isLogined(this)) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
	    switch (itemId) {
	        case android.R.id.home:
	        	// Home rescans the cloud folder "/" of type CLOUD_TOP_FILE with the stored sort
	        	// kept.
	        	setCloudFolder(DropboxManager.CLOUD_TOP_FILE, "/", -1);
	            break;
	        case R.id.menu_refresh:
	            refreshCloudCurrentFolder();
	            break;
	        case R.id.menu_rotate:
	            rotateScreen();
	            break;
	        case R.id.menu_panechange:
	        	// Flips the pane mode and updates this item's icon at once.
	        	setPaneViewMode(!mbPaneViewMode);
	        	updateMenuPaneChange(item);
	            break;
	        case R.id.menu_login:
	        	login();
	            break;
	        case R.id.menu_logout:
	        	logout();
	            break;
	        case R.id.menu_trans:
	        	transActivity();
	            break;
	        case R.id.menu_camera_upload:
	        	addCameraToUpload();
	            break;
	        case R.id.menu_setting:
	        	settings();
	            break;
	        default:
	        	break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Rescans the folder the manager reports as current, passing null when it has none; with no
	 * manager nothing happens.
	 */
	private void refreshCloudCurrentFolder() {
		if (mCloudManager != null) {
			String info = mCloudManager.getCurrentFolderID();
			if (info != null) {
				setCloudFolder(DropboxManager.CLOUD_TOP_FILE, info, -1);
			} else {
				setCloudFolder(DropboxManager.CLOUD_TOP_FILE, null, -1);
			}
		}
	}

	/**
	 * From API 9 toggles between the sensor orientations, below it between the fixed ones; any
	 * value other than landscape becomes landscape, e.g. SENSOR_LANDSCAPE gives SENSOR_PORTRAIT
	 * and PORTRAIT gives SENSOR_LANDSCAPE on API 9 and up. updateUIbyOrientation then relays out
	 * the panes and saves the new request.
	 */
	private void rotateScreen() {
		int newOrient;
		
		int curOrient = getRequestedOrientation();
		if(Build.VERSION.SDK_INT>=9){
			if(curOrient==ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE){
				newOrient = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				newOrient = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
		} else {
			if(curOrient==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				newOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				newOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		setRequestedOrientation(newOrient);
		updateUIbyOrientation();
	}

	/**
	 * Decides from the requested orientation, not the measured screen. Both portrait values stack
	 * the panes vertically with a 2-pixel-high divider and down/up arrows; any other value,
	 * including unspecified, places them side by side with a 2-pixel-wide divider and right/left
	 * arrows. Nothing happens before the work area view is found.
	 */
	private void updateUIbyOrientation() {
		if(mLayoutWorkarea!=null){
			int curOrient = getRequestedOrientation();
			if(curOrient==ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT || curOrient==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				mLayoutWorkarea.setOrientation(LinearLayout.VERTICAL);
				
				ViewGroup.LayoutParams param = mLayourCloud.getLayoutParams();
				param.width = LayoutParams.MATCH_PARENT;
				param.height = LayoutParams.WRAP_CONTENT;
				
				mLayourCloud.setLayoutParams(param);
				
				param = mLayourLocal.getLayoutParams();
				param.width = LayoutParams.MATCH_PARENT;
				param.height = LayoutParams.WRAP_CONTENT;
				
				mLayourLocal.setLayoutParams(param);
				
				param = mLayoutDivide.getLayoutParams();
				param.width = LayoutParams.MATCH_PARENT;
				param.height = 2;
				
				mLayoutDivide.setLayoutParams(param);

				mBtnDownload.setImageResource(R.drawable.ic_down);
		        mBtnUpload.setImageResource(R.drawable.ic_up);
			} else {
				mLayoutWorkarea.setOrientation(LinearLayout.HORIZONTAL);
				
				ViewGroup.LayoutParams param = mLayourCloud.getLayoutParams();
				param.width = LayoutParams.WRAP_CONTENT;
				param.height = LayoutParams.MATCH_PARENT;
				
				mLayourCloud.setLayoutParams(param);
				
				param = mLayourLocal.getLayoutParams();
				param.width = LayoutParams.WRAP_CONTENT;
				param.height = LayoutParams.MATCH_PARENT;
				
				mLayourLocal.setLayoutParams(param);
				
				param = mLayoutDivide.getLayoutParams();
				param.width = 2;
				param.height = LayoutParams.MATCH_PARENT;

				mLayoutDivide.setLayoutParams(param);
				
				mBtnDownload.setImageResource(R.drawable.ic_right);
		        mBtnUpload.setImageResource(R.drawable.ic_left);
			}
			
			// Saved as lastorientation so the next fresh onCreate reapplies it.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("lastorientation", curOrient);
			if (prefsEditor.commit() == false) {
				Log.d(TAG, "error preference save");
			}
		}
	}

	private void settings() {
		Intent intent = new Intent(this, EditPreferences.class);
		intent.putExtra("call_from", TAG);
		startActivity(intent);
	}
	
	private void transActivity() {
		Intent intent = new Intent(this, TransStatusActivity.class);
		startActivity(intent);
	}
	
	private void login() {
		if(mCloudManager!=null){
			mCloudManager.login(this);
		}
	}
	
	/**
	 * Rescans the current folder after logging out so the cloud pane and its label follow the new
	 * session state.
	 */
	private void logout() {
		if(mCloudManager!=null){
			mCloudManager.logout(this);
		}
		refreshCloudCurrentFolder();
	}

	/**
	 * Dispatches results sent with the SKYDRIVEMESSAGE action. download, delete and rename reload
	 * the local pane; upload, clouddelete, newfolder and cloudrename rescan the cloud folder. Code
	 * 1 means success for login, both renames and newfolder, and other codes show an alert or
	 * toast instead; download, delete, upload and clouddelete reload whatever the code. Unknown or
	 * null types are ignored.
	 */
	protected void doHandleSkydriveMessage(String commandType,int commandCode,String commandMsg) {
		if("login".equals(commandType)){
			if(commandCode==1){
				refreshCloudCurrentFolder();
			} else {
				Util.showAlert(this, "Error", commandMsg);
			}			
		} else if("download".equals(commandType)){			
			reloadCurrentFolder();
		} else if("delete".equals(commandType)){
			reloadCurrentFolder();
		} else if("rename".equals(commandType)){
			if(commandCode==1){
				reloadCurrentFolder();
			} else {
				Util.showToastLong(this, getString(R.string.msg_fail_rename));
			}
		} else if("upload".equals(commandType)){
			refreshCloudCurrentFolder();
		} else if("clouddelete".equals(commandType)){
			refreshCloudCurrentFolder();
		} else if("newfolder".equals(commandType)){
			if(commandCode==1){
				refreshCloudCurrentFolder();
			} else {
				Util.showToastLong(this, getString(R.string.msg_fail_createfolder));
			}
		} else if("cloudrename".equals(commandType)){
			if(commandCode==1){
				refreshCloudCurrentFolder();
			} else {
				Util.showToastLong(this, getString(R.string.msg_fail_rename));
			}
		}
	}
	
	/**
	 * Opens a ScanDialog that loads pathId of the given top type into the cloud adapter, which
	 * stays detached meanwhile. However the dialog closes, its dismiss listener reattaches the
	 * adapter in the current view mode, applies sortOrder, updates the path label and saves the
	 * path. sortOrder -1 becomes mCloudSortBy but is never written to cloud_sort.
	 */
	private void setCloudFolder(int topFolderType, String pathId, int sortOrder) {
		mCloudSortBy = sortOrder;
		
		if (mCloudManager != null) {
			disconnectAdapter();
			mCloudScanDialog = new ScanDialog(this, mHandler, mCloudManager, mCloudAdapter, topFolderType, pathId);
			mCloudScanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					setCloudViewMode(mbCloudViewMode, false);
					setCloudFolderSort(mCloudSortBy);
					updateCloudCurrentPath();
					saveCloudCurrnetPath();
				}
			});
			// A finishing activity skips show, but the dialog is still stored in mCloudScanDialog
			// for onPause to cancel.
			if (!isFinishing()) {
				mCloudScanDialog.show();
			}
		} else {
			Toast.makeText(this, getString(R.string.msg_cloud_logged_out), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Negative orders skip the preference write but still reach the adapter; commit runs in both
	 * cases.
	 */
	private void setCloudFolderSort(int sortOrder) {
		mCloudSortBy = sortOrder;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor prefsEditor = prefs.edit();
		if (sortOrder >= 0){
			prefsEditor.putString("cloud_sort", String.valueOf(sortOrder));
		}
		prefsEditor.commit();
		
		if (mCloudAdapter != null) {
			mCloudAdapter.setSortBy(mCloudSortBy);
			mCloudAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Stores the current folder id, always with CLOUD_TOP_FILE as its type, for InitDelayed to
	 * reopen. mbInitCloud becomes true even when the id is null, so a rotation after that skips
	 * the initial scan.
	 */
	protected void saveCloudCurrnetPath() {
		if (mCloudManager != null) {
			String info = mCloudManager.getCurrentFolderID();
			if (info != null) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor prefsEditor = prefs.edit();
				prefsEditor.putString("lastcloudpath", info);
				prefsEditor.putInt("lastcloudtoptype", DropboxManager.CLOUD_TOP_FILE);
				prefsEditor.commit();
			}
			mbInitCloud = true;
		}
	}
	
	/**
	 * With a valid session shows the manager's full path, otherwise the not_login text. A marquee
	 * only scrolls while the TextView is selected, hence setSelected(true) on both labels.
	 */
	private void updateCloudCurrentPath() {
		String showPath = null;
		if (mCloudManager != null) {
			if (mCloudManager.isSessionValid(this)) {
				showPath = mCloudManager.getCurrentFolderFullPath();
			} else {
				showPath = getString(R.string.not_login);	
			}
		}
		
		if (mCloudCurrentPosition != null && mCloudManager != null) {
			mCloudCurrentPosition.setEllipsize(TruncateAt.MARQUEE);
			mCloudCurrentPosition.setSelected(true);
			mCloudCurrentPosition.setHorizontalFadingEdgeEnabled(true);
			mCloudCurrentPosition.setText(showPath);
		}
		if (mCloudCurrentPosition2 != null && mCloudManager != null) {
			mCloudCurrentPosition2.setEllipsize(TruncateAt.MARQUEE);
			mCloudCurrentPosition2.setSelected(true);
			mCloudCurrentPosition2.setHorizontalFadingEdgeEnabled(true);
			mCloudCurrentPosition2.setText(showPath);
		}
	}
	
	/**
	 * Loads path into the local adapter with the list disabled during the load, then saves the
	 * folder the adapter reports, not the argument, as lastpath and shows it in both labels.
	 * sortOrder -1 leaves local_sort as stored.
	 */
	private void setFolder(String path, int sortOrder, boolean bKeepSelection) {
		mLocalSortBy = sortOrder;
		mlvLocal.setEnabled(false);
		mListAdapter.setFolder(path, sortOrder, bKeepSelection);
		mlvLocal.setEnabled(true);
		String currentFolder = mListAdapter.getCurrentFolder();
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putString("lastpath", currentFolder);
		if (sortOrder >= 0){
			prefsEditor.putString("local_sort", String.valueOf(sortOrder));
		}
		prefsEditor.commit();
		
		mLocalCurrentPosition.setEllipsize(TruncateAt.MARQUEE);
		mLocalCurrentPosition.setSelected(true);
		mLocalCurrentPosition.setHorizontalFadingEdgeEnabled(true);
		mLocalCurrentPosition.setText(currentFolder);
		
		mLocalCurrentPosition2.setEllipsize(TruncateAt.MARQUEE);
		mLocalCurrentPosition2.setSelected(true);
		mLocalCurrentPosition2.setHorizontalFadingEdgeEnabled(true);
		mLocalCurrentPosition2.setText(currentFolder);
	}
	
	/**
	 * Local counterpart of setCloudFolderSort: a negative order is not saved but is still passed
	 * to the adapter, which is then redrawn.
	 */
	private void setLocalFolderSort(int sortOrder) {
		mLocalSortBy = sortOrder;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor prefsEditor = prefs.edit();
		if (sortOrder >= 0){
			prefsEditor.putString("local_sort", String.valueOf(sortOrder));
		}
		prefsEditor.commit();
		
		if (mListAdapter != null) {
			mListAdapter.setSortBy(mLocalSortBy);
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The button listeners below only forward to the matching method, so behaviour changes belong
	 * in those methods.
	 */
	private final OnClickListener mLocalFolderUpListener = new OnClickListener() {
		public void onClick(final View v) {
			goLocalParentFolder();
		}
	};
	
	private final OnClickListener mCloudFolderUpListener = new OnClickListener() {
		public void onClick(final View v) {
			goCloudParentFolder();
		}
	};
	
	private final OnClickListener mBtnUploadListener = new OnClickListener() {
		public void onClick(final View v) {
			upload();
		}
	};
	
	private final OnClickListener mBtnDownloadListener = new OnClickListener() {
		public void onClick(final View v) {
			download();
		}
	};
	
	private final OnClickListener mBtnCloudMultiListener = new OnClickListener() {
		public void onClick(final View v) {
			changeCloudMulti(!mbMultiSelectModeCloud);
		}
	};
	
	private final OnClickListener mBtnLocalMultiListener = new OnClickListener() {
		public void onClick(final View v) {
			changeLocalMulti(!mbMultiSelectModeLocal);
		}
	};
	
	private final OnClickListener mBtnCloudDeleteListener = new OnClickListener() {
		public void onClick(final View v) {
			deleteCloud();
		}
	};
	
	private final OnClickListener mBtnLocalDeleteListener = new OnClickListener() {
		public void onClick(final View v) {
			deleteLocal();
		}
	};
	
	private final OnClickListener mBtnCloudMenuListener = new OnClickListener() {
		public void onClick(final View v) {
			popupCloudMenu(v);
		}
	};
	
	private final OnClickListener mBtnLocalMenuListener = new OnClickListener() {
		public void onClick(final View v) {
			popupLocalMenu(v);
		}
	};
	      
	
	/**
	 * Selects the pressed item, replacing the selection unless multi-select is on, then opens the
	 * per-item bar. Returning false reports the long click as not consumed to the AdapterView.
	 */
	private final OnItemLongClickListener mListLongClicklistener = new OnItemLongClickListener(){
		@Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
			selectAtPosition(position);
        	showQucikActionBar(v, position);
        	return false;
        }
    };
	
	/**
	 * Local counterpart: selects through selectLocalAtPosition and opens the local bar.
	 */
	private final OnItemLongClickListener mLocalListLongClicklistener = new OnItemLongClickListener(){
		@Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
			selectLocalAtPosition(position);
			showLocalQucikActionBar(v, position);
        	return false;
        }
    };
	
	private final OnClickListener mChangeTabListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			changePane();
		}
	};
	
	private final OnItemClickListener mItemClicklistener = new OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position,
				final long id) {
			
			onLocalListClicked(position);
		}
	};
	
	private final OnItemClickListener mItemClickCloudlistener = new OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position,
				final long id) {
			onCloudListClicked(position);
		}
	};
	
	/**
	 * At "/" nothing happens; otherwise opens File.getParent of the current folder, e.g.
	 * /sdcard/Music gives /sdcard, with the stored sort kept and the selection not kept.
	 */
	protected void goLocalParentFolder() {
		if(mListAdapter!=null){
			String currenFolder = mListAdapter.getCurrentFolder();
			if(!"/".equals(currenFolder)){
				File folder = new File(currenFolder);
				setFolder(folder.getParent(), -1, false);
			}				
		}
	}
	
	/**
	 * Rebuilds the local listing in place without keeping the selection; used after downloads,
	 * local deletes, renames and folder creation.
	 */
	protected void reloadCurrentFolder() {
		if(mListAdapter!=null){
			String currenFolder = mListAdapter.getCurrentFolder();		
			setFolder(currenFolder, -1, false);			
		}		
	}
	
	/**
	 * Out-of-range indexes are ignored. In multi-select mode a tap toggles the row; otherwise a
	 * folder is opened, a name ending in .apk in any letter case goes to installAPP, and any other
	 * file to launchLocalFile.
	 */
	protected void onLocalListClicked(int index) {
		if(mListAdapter!=null){
			int nCount = mListAdapter.getCount();
			
			if(index>=0 && index<nCount){
				if(mbMultiSelectModeLocal){
					mListAdapter.setSelect(index, !mListAdapter.isSelect(index));
					mListAdapter.notifyDataSetChanged();
				} else {
					File file = (File) mListAdapter.getItem(index);
					if (file != null) {
						if (file.isDirectory()) {
							setFolder(file.getAbsolutePath(), -1, false);
						} else if(file.getName().toLowerCase().endsWith(APK_EXTENTION)){
							Util.installAPP(this, file.getAbsolutePath());
						} else {
							Util.launchLocalFile(this, file);
						}
					}
				}			
			}
		}
	}
	
	/**
	 * Opens the manager's parent folder id, passing null when the manager reports none.
	 */
	protected void goCloudParentFolder() {
		if(mCloudManager!=null){
			String folderInfo = mCloudManager.getParentFolderID();
			if(folderInfo!=null){
				setCloudFolder(DropboxManager.CLOUD_TOP_FILE, folderInfo, -1);
			} else {
				setCloudFolder(DropboxManager.CLOUD_TOP_FILE, null, -1);
			}
		}
	}
	
	/**
	 * Folders are opened with their own top type and id. Video and audio go to CloudPlayAsyncTask,
	 * photos open ViewImage with the current folder id and the image id, and types from
	 * FILE_TYPE_WORD to FILE_TYPE_TXT inclusive are downloaded and opened; every other type does
	 * nothing.
	 */
	protected void onCloudListClicked(int index) {
		if(mCloudAdapter!=null){
			int nCount = mCloudAdapter.getCount();
			
			if(index>=0 && index<nCount){
				if(mbMultiSelectModeCloud){
					mCloudAdapter.setSelect(index, !mCloudAdapter.isSelect(index));
					mCloudAdapter.notifyDataSetChanged();
				} else {
					DropboxItemInfo file = (DropboxItemInfo) mCloudAdapter.getItem(index);
					if (file != null) {
						if (file.isDirectory()) {
							setCloudFolder(file.topfoldertype, file.id, -1);
						} else if (file.type == Util.FILE_TYPE_VIDEO) {
							playCloudFile(file.id, file.type);
						} else if (file.type == Util.FILE_TYPE_AUDIO) {
							playCloudFile(file.id, file.type);
						} else if (file.type == Util.FILE_TYPE_PHOTO) {
							Intent intent = new Intent(this, ViewImage.class);
							intent.putExtra("folderid", mCloudManager.getCurrentFolderID());
					        intent.putExtra("imageid", file.id);
					        startActivity(intent);
						} else if (file.type>=Util.FILE_TYPE_WORD && file.type<=Util.FILE_TYPE_TXT) {
							downloadAndOpen(file);
						}
					}
				}			
			}
		}
	}

	/**
	 * Downloads the single file into the download folder under the external storage root, with the
	 * last DownloadAsyncTask argument true where download() passes false. A
	 * RejectedExecutionException, thrown when the task cannot be queued, becomes a toast.
	 */
	private void downloadAndOpen(DropboxItemInfo file) {
		final ArrayList<DropboxItemInfo> downloadList = new ArrayList<DropboxItemInfo>();
		downloadList.add(file);
		String storePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/download";
		DownloadAsyncTask down = new DownloadAsyncTask(this, mCloudManager, downloadList, storePath, true);
		try{
			down.execute();
		} catch(RejectedExecutionException ree){
			Util.showToastShort(this, getString(R.string.msg_rejected_thread));
		}
	}
	
	/**
	 * Hands the item id and its type to CloudPlayAsyncTask; a rejected execution shows the same
	 * toast as a rejected download.
	 */
	private void playCloudFile(String fullurl, int type) {
		final CloudPlayAsyncTask task = new CloudPlayAsyncTask(this, fullurl, type);
		try{
			task.execute();
		} catch(RejectedExecutionException ree){
			Util.showToastShort(this, getString(R.string.msg_rejected_thread));
		}		
	}
	
	/**
	 * Collects the selected cloud items in the selection set's iteration order and targets the
	 * folder open in the local pane. With mbTransMode the list goes to DownloadAddTask, otherwise
	 * to DownloadAsyncTask; either path makes one attempt, and a rejection only shows a toast.
	 */
	protected void download(){
		final Set<Integer> selections = mCloudAdapter.getSelection();
		if(selections.size()<1){
			Util.showToastShort(this, getString(R.string.no_select));
		}
		else{
			final ArrayList<DropboxItemInfo> downloadList = new ArrayList<DropboxItemInfo>();
			for (final Integer index : selections) {
				final DropboxItemInfo item = (DropboxItemInfo) mCloudAdapter.getItem(index);
				downloadList.add(item);
			}
			final String storePath = mListAdapter.getCurrentFolder();
			if(mbTransMode){
				DownloadAddTask down = new DownloadAddTask(this, mCloudManager, downloadList, storePath);
				try{
					down.execute();
					return;
				} catch(RejectedExecutionException ree){
					Util.showToastShort(this, getString(R.string.msg_rejected_thread));
				}
				return;	
			}
			DownloadAsyncTask down = new DownloadAsyncTask(this, mCloudManager, downloadList, storePath, false);
			try{
				down.execute();
			} catch(RejectedExecutionException ree){
				Util.showToastShort(this, getString(R.string.msg_rejected_thread));
			}
		}
	}
	
	/**
	 * Sends the selected local files to the current cloud folder id; when the manager has no
	 * current folder nothing is sent. mbTransMode picks UploadAddTask, which also receives the
	 * folder title, over UploadAsyncTask.
	 */
	protected void upload(){
		final Set<Integer> selections = mListAdapter.getSelection();
		if(selections.size()<1){
			Util.showToastShort(this, getString(R.string.no_select));
		}
		else{			
			final ArrayList<Object> uploadList = new ArrayList<Object>();
			for (final Integer index : selections) {
				final File item = (File) mListAdapter.getItem(index);
				uploadList.add(item);
			}
			final String item = mCloudManager.getCurrentFolderID();
			if(item!=null){
				if(mbTransMode){
					UploadAddTask task = new UploadAddTask(this, mCloudManager, uploadList, item, mCloudManager.getCurrentFolderTitle());
					task.execute();
				} else {
					UploadAsyncTask task = new UploadAsyncTask(this, mCloudManager, uploadList, item);
					task.execute();
				}
			}
		}
	}

	/**
	 * The camera folder defaults to DCIM under external storage. If it exists UploadAddCameraTask
	 * runs; otherwise the delete dialog layout shows a one-button warning with the path formatted
	 * into msg_no_camera_folder and the cancel button hidden.
	 */
	protected void addCameraToUpload() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String camerafolder = prefs.getString("camera_folder", Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM);
		File folder = new File(camerafolder);
		if(folder.exists()){
			UploadAddCameraTask task = new UploadAddCameraTask(this, mCloudManager);
			task.execute();
		} else {
			String warnMsg = String.format(getResources().getString(R.string.msg_no_camera_folder), camerafolder);
			mAlerDialog = new Dialog(this);
			mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAlerDialog.setContentView(R.layout.dialog_delete);
	        final TextView msgTv_ = (TextView) mAlerDialog.findViewById(R.id.dialog_targetname);
	        msgTv_.setText(warnMsg);
	        
	        mAlerDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mAlerDialog != null) {
						mAlerDialog.dismiss();
					}
			    }
			});
	        
	        final TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					mAlerDialog.dismiss();
				}
			});
			final TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
			cancelButton.setVisibility(View.GONE);
			
			mAlerDialog.show();
		}
	}

	/**
	 * Enters multi-select first, so later taps toggle rows instead of opening them, then selects
	 * every row.
	 */
	protected void selectAllLocal(){		
		changeLocalMulti(true);
		if(mListAdapter!=null){
			mListAdapter.selectAll(true);			
			mListAdapter.notifyDataSetChanged();
		}		
	}
	
	/**
	 * Clears the selection but leaves multi-select mode unchanged.
	 */
	protected void unselectAllLocal(){
		if(mListAdapter!=null){
			mListAdapter.selectAll(false);			
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Leaving multi-select clears every local selection, so single mode never carries an old set
	 * into upload or delete.
	 */
	protected void changeLocalMulti(boolean bMulti){
		mbMultiSelectModeLocal = bMulti;
		
		if(mbMultiSelectModeLocal) {
			mBtnLocalMulti.setImageResource(R.drawable.ic_multi);
		} else {
			mBtnLocalMulti.setImageResource(R.drawable.ic_single);
			if(mListAdapter!=null){
				mListAdapter.selectAll(false);			
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	protected void selectAllCloud(){		
		changeCloudMulti(true);
		if(mCloudAdapter!=null){
			mCloudAdapter.selectAll(true);			
			mCloudAdapter.notifyDataSetChanged();
		}		
	}
	
	protected void unselectAllCloud(){
		if(mCloudAdapter!=null){
			mCloudAdapter.selectAll(false);			
			mCloudAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Cloud counterpart of changeLocalMulti: swaps the button icon and clears all cloud selections
	 * when leaving multi-select.
	 */
	private void changeCloudMulti(boolean bMulti){
		mbMultiSelectModeCloud = bMulti;
		
		if(mbMultiSelectModeCloud) {
			mBtnCloudMulti.setImageResource(R.drawable.ic_multi);
		} else {
			mBtnCloudMulti.setImageResource(R.drawable.ic_single);
			if(mCloudAdapter!=null){
				mCloudAdapter.selectAll(false);			
				mCloudAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Confirms with the selection count formatted into desc_delete, e.g. 3 selected rows put 3
	 * into that text. The delete button dismisses first and then calls deleteLocalFunction, which
	 * reads the selection again.
	 */
	protected void deleteLocal(){
		final Set<Integer> selections = mListAdapter.getSelection();
		if (selections.size() < 1) {
			Util.showToastShort(this, getString(R.string.no_select));
		}
		else{
			mAlerDialog = new Dialog(this);
			mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAlerDialog.setContentView(R.layout.dialog_delete);
	        final TextView msgTv_ = (TextView) mAlerDialog.findViewById(R.id.dialog_targetname);
	        final String warnMsg = String.format(getResources().getString(R.string.desc_delete), selections.size());
	        msgTv_.setText(warnMsg);
	        
	        mAlerDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mAlerDialog != null) {
						mAlerDialog.dismiss();
					}
			    }
			});
	        
	        final TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
			okButton.setText(R.string.delete);
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					mAlerDialog.dismiss();
					deleteLocalFunction();
				}
			});
			final TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (mAlerDialog != null) {
						mAlerDialog.dismiss();
					}
				}
			});
			
			mAlerDialog.show();
		}
	}

	/**
	 * Skips null items and passes the remaining files to DeleteAsyncTask; a later delete message
	 * to doHandleSkydriveMessage reloads the local pane.
	 */
	protected void deleteLocalFunction() {
		final Set<Integer> selections = mListAdapter.getSelection();
        final ArrayList<File> selectList = new ArrayList<File>();
        for (final Integer index : selections) {
      	  final File item = (File) mListAdapter.getItem(index);
      	  if(item!=null){
      		selectList.add(item);
      	  }
        }
        
        DeleteAsyncTask task = new DeleteAsyncTask(this, selectList);
		task.execute();
	}
	
	/**
	 * Refuses the whole request, before any dialog, when any selected item is FILE_TYPE_VIRTUAL;
	 * otherwise confirms like deleteLocal and calls deleteFunction.
	 */
	protected void deleteCloud(){
		final Set<Integer> selections = mCloudAdapter.getSelection();
		if (selections.size() > 0) {
			boolean isSelectVirtual = false;
			for (final Integer index : selections) {
	            final DropboxItemInfo item = (DropboxItemInfo) mCloudAdapter.getItem(index);
	            if(item.type==Util.FILE_TYPE_VIRTUAL){
	            	isSelectVirtual = true;
	            }
	        }
			if (isSelectVirtual) {
				Util.showToastShort(this, getString(R.string.msg_error_delete_virtual));	
			} else {
				mAlerDialog = new Dialog(this);
				mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mAlerDialog.setContentView(R.layout.dialog_delete);
		        final TextView msgTv_ = (TextView) mAlerDialog.findViewById(R.id.dialog_targetname);
		        final String warnMsg = String.format(getResources().getString(R.string.desc_delete), selections.size());
		        msgTv_.setText(warnMsg);
		        
		        mAlerDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mAlerDialog != null) {
							mAlerDialog.dismiss();
						}
				    }
				});
		        
		        final TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
				okButton.setText(R.string.delete);
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						mAlerDialog.dismiss();
						deleteFunction();
					}
				});
				final TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (mAlerDialog != null) {
							mAlerDialog.dismiss();
						}
					}
				});
				
				mAlerDialog.show();
			}
		} else {
			Util.showToastShort(this, getString(R.string.no_select));
		}
	}

	/**
	 * Filters virtual items again because the selection is read anew when the user confirms. With
	 * nothing left it shows the virtual-item error if one was seen, else the no-selection message.
	 */
	protected void deleteFunction() {
		boolean isSelectVirtual = false;
		final ArrayList<DropboxItemInfo> deleteList = new ArrayList<DropboxItemInfo>();
		final Set<Integer> selections = mCloudAdapter.getSelection();
		for (final Integer index : selections) {
            final DropboxItemInfo item = (DropboxItemInfo) mCloudAdapter.getItem(index);
            if(item.type!=Util.FILE_TYPE_VIRTUAL){
            	deleteList.add(item);
            } else {
            	isSelectVirtual = true;
            }
        }
		
		if (deleteList.size() > 0) {
			CloudDeleteAsyncTask task = new CloudDeleteAsyncTask(this, mCloudManager, deleteList);
			task.execute();
		} else {
			if (isSelectVirtual) {
				Util.showToastShort(this, getString(R.string.msg_error_delete_virtual));	
			} else {
				Util.showToastShort(this, getString(R.string.no_select));
			}
		}
	}
	
	/**
	 * Reads the typed name before dismissing the dialog and reloads the local pane only when
	 * createLocalFoderFunction reports a new folder.
	 */
	protected void createLocalFolder(){
		mAlerDialog = new Dialog(this);
		mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAlerDialog.setContentView(R.layout.edit_dialog);
        final TextView msgTv_ = (TextView) mAlerDialog.findViewById(R.id.edit_title);
        final String warnMsg = getResources().getString(R.string.msg_new_folder);
        msgTv_.setText(warnMsg);
        
        mAlerDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mAlerDialog != null) {
					mAlerDialog.dismiss();
				}
		    }
		});
        
        final TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String newFoldername = null;
				final EditText edit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
				if(edit!=null){
					newFoldername = edit.getText().toString();
				}
				mAlerDialog.dismiss();
				if(createLocalFoderFunction(newFoldername)){
					reloadCurrentFolder();
				}
			}
		});
		final TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mAlerDialog != null) {
					mAlerDialog.dismiss();
				}
			}
		});
		
		mAlerDialog.show();
	}

	/**
	 * Joins the current folder and the name with "/", e.g. /sdcard and Notes give /sdcard/Notes,
	 * and returns mkdir's result. A null name, no current folder or an existing path give false;
	 * an empty name yields the current folder itself, which exists, so false.
	 */
	protected boolean createLocalFoderFunction(String newFoldername) {
		boolean bRet = false;
		if(newFoldername!=null){
			String currenFolder = mListAdapter.getCurrentFolder();
			if(currenFolder!=null){
				String newFolder = currenFolder+"/"+newFoldername;
				File folder = new File(newFolder);
				if(folder!=null && !folder.exists()){
					bRet = folder.mkdir();
				}
			}
		}
		
		return bRet;
	}

	/**
	 * Nothing reloads here; the cloud pane is rescanned only when a newfolder message with code 1
	 * arrives.
	 */
	protected void createCloudFolder(){
		mAlerDialog = new Dialog(this);
		mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAlerDialog.setContentView(R.layout.edit_dialog);
        final TextView msgTv_ = (TextView) mAlerDialog.findViewById(R.id.edit_title);
        final String warnMsg = getResources().getString(R.string.msg_new_colud_folder);
        msgTv_.setText(warnMsg);
        
        mAlerDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mAlerDialog != null) {
					mAlerDialog.dismiss();
				}
		    }
		});
        
        final TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String newFoldername = null;
				final EditText edit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
				if(edit!=null){
					newFoldername = edit.getText().toString();
				}
				mAlerDialog.dismiss();
				createCloudFoderFunction(newFoldername);
			}
		});
		final TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mAlerDialog != null) {
					mAlerDialog.dismiss();
				}
			}
		});
		
		mAlerDialog.show();
	}

	protected void createCloudFoderFunction(final String newFoldername) {
		CloudNewFolderAsyncTask task = new CloudNewFolderAsyncTask(this, mCloudManager, newFoldername);
		task.execute();
	}
	
	/**
	 * Reads the current full path first; positions outside the adapter and items that are not
	 * folders leave the preferences unchanged.
	 */
	protected void setShareFolder(int position){
		int nCount = mCloudAdapter.getCount();
		String cloudFullPath = mCloudManager.getCurrentFolderFullPath();
		if(position>=0 && position<nCount){				
			DropboxItemInfo item = (DropboxItemInfo) mCloudAdapter.getItem(position);
			// Only type 0 items can become the share folder. The stored path is the current full
			// path plus "/" (none after the root) plus the title; "/Photos" and "Trip" give "/Photos/Trip".
			// The item id is stored alongside it.
			if(item.type==Util.FILE_TYPE_FOLDER){
				cloudFullPath += (cloudFullPath.endsWith("/") ? "" : "/") + item.title;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor prefsEditor = prefs.edit();
				prefsEditor.putString("share_folder", cloudFullPath);
				prefsEditor.putString("share_folder_id", item.id);
				prefsEditor.commit();
			}
		}
	}

	/**
	 * For a valid position passes the item's id and title to CloudSharedLinkAsyncTask.
	 */
	protected void sendSharedLink(int position) {
		int nCount = mCloudAdapter.getCount();
		if(position>=0 && position<nCount){
			DropboxItemInfo item = (DropboxItemInfo) mCloudAdapter.getItem(position);
			if (item != null) {
				CloudSharedLinkAsyncTask infoTask = new CloudSharedLinkAsyncTask(this, mCloudManager, item.id, item.title);
				infoTask.execute();
			}
		}
	}

	/**
	 * Builds the per-item cloud bar: info first and send link last; download only for non-virtual
	 * items; delete and rename only for non-virtual items under CLOUD_TOP_FILE; set-share only for
	 * folders under CLOUD_TOP_FILE. Download and delete act on the whole selection, which the long
	 * click has just updated, while info, rename, share and link use this position.
	 */
	protected void showQucikActionBar(View view, final int position) {
		int nCount = mCloudAdapter.getCount();
		if(position>=0 && position<nCount) {
			final DropboxItemInfo item = (DropboxItemInfo) mCloudAdapter.getItem(position);		
			final Resources res = getResources();
			ActionItem infoAction = new ActionItem();		
			infoAction.setTitle(res.getString(R.string.details_panel_title));
			infoAction.setIcon(res.getDrawable(R.drawable.ic_info));
			infoAction.setOnClickListener(new OnClickListener() {
				@Override			
				public void onClick(View v) {				
					infoCloudFileOrFolder(position);
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});		
			ActionItem downloadAction = new ActionItem();		
			downloadAction.setTitle(res.getString(R.string.download));
			downloadAction.setIcon(res.getDrawable(R.drawable.ic_down));
			downloadAction.setOnClickListener(new OnClickListener() {
				@Override			
				public void onClick(View v) {
					download();
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			ActionItem deleteAction = new ActionItem();		
			deleteAction.setTitle(res.getString(R.string.delete));
			deleteAction.setIcon(res.getDrawable(R.drawable.ic_delete));
			deleteAction.setOnClickListener(new OnClickListener() {
				@Override			
				public void onClick(View v) {
					deleteCloud();
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			ActionItem linkAction = new ActionItem();		
			linkAction.setTitle(res.getString(R.string.sendlink));
			linkAction.setIcon(res.getDrawable(R.drawable.ic_sendlink));
			linkAction.setOnClickListener(new OnClickListener() {
				@Override			
				public void onClick(View v) {
					sendSharedLink(position);
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			ActionItem renameAction = new ActionItem();		
			renameAction.setTitle(res.getString(R.string.rename));
			renameAction.setIcon(res.getDrawable(R.drawable.ic_rename));
			renameAction.setOnClickListener(new OnClickListener() {
				@Override			
				public void onClick(View v){
					renameCloudItem(position);
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			boolean bFolder = false;
			if(item.type == Util.FILE_TYPE_FOLDER) {
				bFolder = true;
			}
			
			ActionItem setShareAction = new ActionItem();		
			setShareAction.setTitle(res.getString(R.string.share_set));
			setShareAction.setIcon(res.getDrawable(R.drawable.ic_sharefolder));
			setShareAction.setOnClickListener(new OnClickListener() {
				@Override			
				public void onClick(View v) {
					setShareFolder(position);
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			
			mQuickAction = new QuickAction(view);
			mQuickAction.addActionItem(infoAction);
			if(item.type!=Util.FILE_TYPE_VIRTUAL){
				mQuickAction.addActionItem(downloadAction);
			}
			if(item.topfoldertype == DropboxManager.CLOUD_TOP_FILE && item.type!=Util.FILE_TYPE_VIRTUAL){
				mQuickAction.addActionItem(deleteAction);
				mQuickAction.addActionItem(renameAction);
			}
			if(bFolder && item.topfoldertype == DropboxManager.CLOUD_TOP_FILE) {
				mQuickAction.addActionItem(setShareAction);
			}
			mQuickAction.addActionItem(linkAction);
			mQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);	
			mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
			mQuickAction.show();
		}
	}
	
	/**
	 * Local bar with upload, delete and rename in that order; upload and delete act on the whole
	 * local selection, rename on this position only.
	 */
	protected void showLocalQucikActionBar(View view, final int position) {	
		final Resources res = getResources();
		mQuickAction = new QuickAction(view);		
		ActionItem downloadAction = new ActionItem();		
		downloadAction.setTitle(res.getString(R.string.upload));
		downloadAction.setIcon(res.getDrawable(R.drawable.ic_up));
		downloadAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {
				upload();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem deleteAction = new ActionItem();		
		deleteAction.setTitle(res.getString(R.string.delete));
		deleteAction.setIcon(res.getDrawable(R.drawable.ic_delete));
		deleteAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v) {
				deleteLocal();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem renameAction = new ActionItem();		
		renameAction.setTitle(res.getString(R.string.rename));
		renameAction.setIcon(res.getDrawable(R.drawable.ic_rename));
		renameAction.setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View v){
				renameLocalItem(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		mQuickAction.addActionItem(downloadAction);
		mQuickAction.addActionItem(deleteAction);
		mQuickAction.addActionItem(renameAction);
		mQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);	
		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		mQuickAction.show();
	}
	/**
	 * Dismisses both the last item bar and the last pane menu if they exist, since the same
	 * QICKACTIONBAR_CLOSE message serves both.
	 */
	private void closeQuickActionBar(){
		if(mQuickAction!=null){
			mQuickAction.dismiss();
		}
		if(mQuickActionMenu!=null){
			mQuickActionMenu.dismiss();
		}
	}
	
	/**
	 * In single mode clears the other selections first so only the pressed item stays selected; in
	 * multi mode adds it to the current set.
	 */
	protected void selectAtPosition(int position){
		if(mCloudAdapter!=null){
			if(!mbMultiSelectModeCloud) {
				mCloudAdapter.selectAll(false);
			}
			int nCount = mCloudAdapter.getCount();
			if(position>=0 && position<nCount){
				mCloudAdapter.setSelect(position, true);
				mCloudAdapter.notifyDataSetChanged();
			}
		}
	}
	
	protected void selectLocalAtPosition(int position){
		if(mListAdapter!=null){
			if(!mbMultiSelectModeLocal){
				mListAdapter.selectAll(false);
			}
			int nCount = mListAdapter.getCount();
			if(position>=0 && position<nCount){
				mListAdapter.setSelect(position, true);
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Fills the details layout: folders show item.size as a count through number_format, files as
	 * a byte size, e.g. 1536 as about 1.5 KB. item.updated is read as epoch milliseconds and
	 * formatted with the default locale pattern, and the created row is hidden.
	 */
	protected void infoCloudFileOrFolder(int position){
		if(mCloudAdapter!=null){
			int nCount = mCloudAdapter.getCount();
			if(position>=0 && position<nCount){
				final DropboxItemInfo item = (DropboxItemInfo) mCloudAdapter.getItem(position);
				if (item != null) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					final View d = View.inflate(this, R.layout.detailsview, null);
					
					TextView textView = (TextView) d.findViewById(R.id.details_title);
					textView.setText(item.title);
		
					textView = (TextView) d.findViewById(R.id.details_type_value);
					textView.setText(Util.getFileTypeName(this, item.type));
					
					textView = (TextView) d.findViewById(R.id.details_size_title);
					TextView textValue = (TextView) d.findViewById(R.id.details_size_value);
					if (item.isDirectory()) {
						textView.setText(R.string.details_count);
						textValue.setText(String.format(getString(R.string.number_format), item.size)); 
					} else {
						textView.setText(R.string.details_size);
						textValue.setText(Formatter.formatFileSize(this, item.size));
					}
					final View v = d.findViewById(R.id.details_created_row);
					v.setVisibility(View.GONE);
					
					final SimpleDateFormat dateFormat = new SimpleDateFormat();
					String modified = null;
					final Date date = new Date(item.updated);
					modified = dateFormat.format(date);
					
					textValue = (TextView) d.findViewById(R.id.details_updated_value);
					textValue.setText(modified);
					
					builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.details_panel_title).setView(d).show();
				}			
			}
		}
	}

	/**
	 * For items other than folders the text from the last dot on is split off and kept in the
	 * edit's tag, e.g. report.final.pdf shows report.final with .pdf stored, and .bashrc shows an
	 * empty name with .bashrc stored. Names without a dot keep a null tag. OK passes the edited
	 * base name and the stored extension to renameCloudFunction.
	 */
	protected void renameCloudItem(int position) {
		if (mCloudAdapter != null) {
			int nCount = mCloudAdapter.getCount();
			if (position >= 0 && position < nCount) {
				final DropboxItemInfo item = (DropboxItemInfo) mCloudAdapter.getItem(position);
				if (item != null) {
					mAlerDialog = new Dialog(this);
					mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mAlerDialog.setContentView(R.layout.edit_dialog);
			        final TextView msgTv_ = (TextView) mAlerDialog.findViewById(R.id.edit_title);
			        final String warnMsg = getResources().getString(R.string.msg_newname);
			        msgTv_.setText(warnMsg);
			        String title = item.title;
			        String fileExt = null;
			        if (item.type != Util.FILE_TYPE_FOLDER) {
			        	int lastDotIndex = title.lastIndexOf('.');
						if(lastDotIndex>=0){
							fileExt = title.substring(lastDotIndex);
							title = title.substring(0, lastDotIndex);
						}
			        }
			        final EditText inputEdit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
			        inputEdit.setText(title);
			        inputEdit.setTag(fileExt);
			        mAlerDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mAlerDialog != null) {
								mAlerDialog.dismiss();
							}
						}
					});
			        
			        final TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
					okButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							String newFoldername = null;
							String newfileExt = null;
							final EditText edit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
							if (edit != null) {
								newFoldername = edit.getText().toString();
								newfileExt = (String) edit.getTag();
							}
							mAlerDialog.dismiss();
							renameCloudFunction(item, newFoldername, newfileExt);
						}
					});
					final TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (mAlerDialog != null) {
								mAlerDialog.dismiss();
							}
						}
					});
					
					mAlerDialog.show();
				}
			}
		}
	}

	/**
	 * A cloudrename message with code 1 later rescans the cloud folder; any other code shows
	 * msg_fail_rename.
	 */
	protected void renameCloudFunction(final DropboxItemInfo item, String newFoldername, String newfileExt) {
		CloudRenameAsyncTask task = new CloudRenameAsyncTask(this, mCloudManager, item, newFoldername, newfileExt);
		task.execute();
	}
	
	/**
	 * Same name and extension split as renameCloudItem, but directories are detected with
	 * File.isDirectory and the result goes to LocalRenameAsyncTask.
	 */
	protected void renameLocalItem(int position) {
		if (mListAdapter != null) {
			int nCount = mListAdapter.getCount();
			if (position >= 0 && position < nCount) {
				final File item = (File) mListAdapter.getItem(position);
				if (item != null) {
					mAlerDialog = new Dialog(this);
					mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mAlerDialog.setContentView(R.layout.edit_dialog);
			        final TextView msgTv_ = (TextView) mAlerDialog.findViewById(R.id.edit_title);
			        final String warnMsg = getResources().getString(R.string.msg_newname);
			        msgTv_.setText(warnMsg);
			        String title = item.getName();
			        String fileExt = null;
			        if (!item.isDirectory()) {
			        	int lastDotIndex = title.lastIndexOf('.');
						if(lastDotIndex>=0){
							fileExt = title.substring(lastDotIndex);
							title = title.substring(0, lastDotIndex);
						}
			        }
			        final EditText inputEdit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
			        inputEdit.setText(title);
			        inputEdit.setTag(fileExt);
			        mAlerDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mAlerDialog != null) {
								mAlerDialog.dismiss();
							}
						}
					});
			        
			        final TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
					okButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							String newFoldername = null;
							String newfileExt = null;
							final EditText edit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
							if (edit != null) {
								newFoldername = edit.getText().toString();
								newfileExt = (String) edit.getTag();
							}
							mAlerDialog.dismiss();
							renameLocalFunction(item, newFoldername, newfileExt);
						}
					});
					final TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (mAlerDialog != null) {
								mAlerDialog.dismiss();
							}
						}
					});
					
					mAlerDialog.show();
				}
			}
		}
	}
	
	/**
	 * A rename message with code 1 later reloads the local pane; any other code shows
	 * msg_fail_rename.
	 */
	protected void renameLocalFunction(File item, String newFoldername, String newfileExt) {
		LocalRenameAsyncTask task = new LocalRenameAsyncTask(this, item, newFoldername, newfileExt);
		task.execute();
	}
	
	/**
	 * Reacts only to the two transfer-finished actions registered in onResume; any other action is
	 * ignored.
	 */
	private  final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    	if(intent!=null){
			    final String action = intent.getAction();
			    if(action.equals("bolero.intent.action.ACTION_DOWNLOAD_FINISHED")){
			    	reloadCurrentFolder();
			    }
			    else if(action.equals("bolero.intent.action.ACTION_UPLOAD_FINISHED")){
			    	refreshCloudCurrentFolder();
			    }
	    	}
	    }
	};
	
	/**
	 * Reads the type, code and msg extras and passes them to doHandleSkydriveMessage; a missing
	 * code becomes -1, which every code check there treats as failure.
	 */
	private BroadcastReceiver mSkyDriveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	if(intent!=null && intent.getAction().equals("bolero.intent.action.SKYDRIVEMESSAGE")){
        		String commandType = intent.getStringExtra("type");
        		int commandCode = intent.getIntExtra("code", -1);
        		String commandMsg = intent.getStringExtra("msg");
        		doHandleSkydriveMessage(commandType, commandCode, commandMsg);
        	}
        }
    };
    
}
