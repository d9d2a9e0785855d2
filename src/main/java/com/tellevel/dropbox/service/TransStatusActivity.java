/*
 * Shows two pages, download and upload lists, in a ViewPager fed by MyAdapter. Buttons switch
 * pages, start or stop the shown page's transfer service, and delete selected, all or old items.
 * The activity binds to both services through Util, and the connection callbacks store their
 * interfaces in static fields; the play/stop icon is read from the shown page's service and
 * refreshed on page change, on connection, on transfer start and finish broadcasts, and after each
 * action. While resumed it listens for those broadcasts, and a start broadcast triggers a rebind.
 * Back opens MainActivity and finishes this screen.
 */
package com.tellevel.dropbox.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.tellevel.dropboxbrowser.AdManager;
import com.tellevel.dropboxbrowser.MainActivity;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;

public class TransStatusActivity extends FragmentActivity {
	private static final String TAG = TransStatusActivity.class.getSimpleName();
	
	/**
	 * Intent extra naming the page to show; NotifyManager sets it, and onCreate and onNewIntent
	 * read it.
	 */
	public static final String PARM_PAGENUM = "pagenum";

	MyAdapter mAdapter;
    ViewPager mPager;
    private ImageButton mServiceControl;
    private View[] mPageButton;
    private ImageButton mDeleteItemAll;
    private ImageButton mDeleteItems;
    private ImageButton mDeleteOldItems;

    private AdManager mAdManager = new AdManager();

	// interfaces to the services
   	private static IServiceInterface mServiceDownload = null; // to download
   	  														// service
   	private Util.ServiceToken mTokenDownload = null;	
    private static IServiceInterface mServiceUpload = null; // to upload
	  														// service
	private Util.ServiceToken mTokenUpload = null;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.trans_activity);
        
        // A missing extra opens the download page.
        int pagenum = getIntent().getIntExtra(PARM_PAGENUM, MyAdapter.PAGE_DOWNLOAD);
        
        mServiceControl = (ImageButton)findViewById(R.id.btn_service);
        mServiceControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeService();
			}
		});
        
        mDeleteItems = (ImageButton)findViewById(R.id.btn_deleteitems);
        mDeleteItems.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteItems();
			}
		});
        
        mDeleteItemAll = (ImageButton)findViewById(R.id.btn_deleteitemall);
        mDeleteItemAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteItemAll();
			}
		});
        mDeleteOldItems = (ImageButton)findViewById(R.id.btn_deleteolditems);
        mDeleteOldItems.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteOldItems();
			}
		});
        
        mAdapter = new MyAdapter(getSupportFragmentManager());
        
        // One button per adapter page, indexed by the page constants below.
        mPageButton = new View[mAdapter.getCount()];
        
        mPageButton[MyAdapter.PAGE_DOWNLOAD] = findViewById(R.id.btn_down);
        mPageButton[MyAdapter.PAGE_DOWNLOAD].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(MyAdapter.PAGE_DOWNLOAD);
			}
		});
        
        mPageButton[MyAdapter.PAGE_UPLOAD] = findViewById(R.id.btn_up);
        mPageButton[MyAdapter.PAGE_UPLOAD].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(MyAdapter.PAGE_UPLOAD);
			}
		});
        
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(mPageChangeListener);
        
        // Called directly so the buttons and icon are set even when selecting the starting page
        // fires no onPageSelected callback.
        updatePage(pagenum);
        
        changePage(pagenum);
        
        String curLanguage = getResources().getConfiguration().locale.getLanguage();
        mAdManager.init(this, curLanguage);
        
        // bind to the services
		mTokenDownload = Util.bindToService(this, serviceDownloadConnection);
		mTokenUpload = Util.bindToUploadService(this, serviceUploadConnection);
		
 	}
 	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// A missing extra keeps the page currently shown.
		changePage(intent.getIntExtra(PARM_PAGENUM, mPager.getCurrentItem()));
	}


    @Override
    protected void onDestroy() {
    	// Fields are cleared here because a deliberate unbind does not call onServiceDisconnected.
    	mServiceDownload = null;
	      if (mTokenDownload != null) {
	    	Util.unbindFromService(mTokenDownload);
	        mTokenDownload = null;
	      }	      
    	  mServiceUpload = null;
	      if (mTokenUpload != null) {
	    	Util.unbindFromService(mTokenUpload);
	        mTokenUpload = null;
	      }	      
        
        mAdManager.doDestory();
        
    	super.onDestroy();
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		// Only these two Error types from the tracker are caught and logged; anything else
		// propagates.
		try {
			EasyTracker.getInstance(this).activityStart(this);
		} catch (StackOverflowError ex) {
			Log.d(TAG, ex.getMessage());
		} catch (VerifyError ex) {
			Log.d(TAG, ex.getMessage());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (StackOverflowError ex) {
			Log.d(TAG, ex.getMessage());
		} catch (VerifyError ex) {
			Log.d(TAG, ex.getMessage());
		}
	}
	
 	@Override
 	protected void onPause() {
 		// Paired with registration in onResume; unregistering a receiver that is not registered
 		// throws IllegalArgumentException, which is logged.
 		if (mIntentReceiver != null) {
 			try {
 				unregisterReceiver(mIntentReceiver);
 			} catch (IllegalArgumentException e) {
 				Log.e(TAG, e.toString());
 			}
		}
 		
 		mAdManager.endAdSolution();
 		
 		super.onPause();
 	}
 	
	@Override
 	protected void onResume() {
	   	super.onResume();
	   	
	   	IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("bolero.intent.action.ACTION_DOWNLOAD_FINISHED");
		intentfilter.addAction("bolero.intent.action.ACTION_DOWNLOAD_STARTED");
		intentfilter.addAction("bolero.intent.action.ACTION_UPLOAD_STARTED");
		intentfilter.addAction("bolero.intent.action.ACTION_UPLOAD_FINISHED");
		
		registerReceiver(mIntentReceiver, intentfilter);
		
		mAdManager.startAdSolution();
 	   	
	}
 	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			
			// Opens MainActivity with the DropboxBrowser.DoAudioCameraUpload extra set to false
			// and finishes this screen; the default key handling still runs afterwards.
			launchMainActivity();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

    protected void launchMainActivity() {
    	Intent mainIntent = new Intent(this, MainActivity.class);
        
    	if(mainIntent != null) {
	    	mainIntent.putExtra("DropboxBrowser.DoAudioCameraUpload", false);	
	    	this.startActivity(mainIntent);
	        finish();
    	}
    }
    
	/**
	 * Enables every page button, then disables the one for the shown page so it reads as selected.
	 * A pagenum past the array disables none but still refreshes the icon.
	 */
	protected void updatePage(int pagenum) {
		for(int i = 0; i < mPageButton.length; i++) {
			mPageButton[i].setEnabled(true);
		}
		
		if(pagenum < mPageButton.length) {
			mPageButton[pagenum].setEnabled(false);
		}
		
		updateServiceButton(pagenum);
	}
	
	protected void changePage(int pagenum) {
		if(mPager != null) {
			mPager.setCurrentItem(pagenum);
		}
	}
	
	/**
	 * Drops any existing binding and binds again, so a service started after the last bind is
	 * reached; the new callback replaces the stored interface.
	 */
	protected void checkDownloadServiceBind() {
		if (mTokenDownload != null) {
			Util.unbindFromService(mTokenDownload);
		}
		
		mTokenDownload = Util.bindToService(this, serviceDownloadConnection);
	}

	protected void checkUploadServiceBind() {
		if (mTokenUpload != null) {
			Util.unbindFromService(mTokenUpload);
		}
		
		mTokenUpload = Util.bindToUploadService(this, serviceUploadConnection);
	}
	
	/**
	 * A service counts as running only when isRunning() returns more than 0; a null interface or a
	 * RemoteException counts as stopped.
	 */
	private boolean isDownloadServieRunning() {
		boolean bRet = false;
		
		if(mServiceDownload != null) {
			try {
				if(mServiceDownload.isRunning() > 0) {
					bRet = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return bRet;
	}

	private boolean isUploadServieRunning() {
		boolean bRet = false;
		
		if(mServiceUpload != null) {
			try {
				if(mServiceUpload.isRunning() > 0) {
					bRet = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return bRet;
	}
	
	/**
	 * Any page other than PAGE_UPLOAD is treated as the download page.
	 */
	private void updateServiceButton(int pagenumer) {
		
		boolean bRunning = false;
		
		if(pagenumer == MyAdapter.PAGE_UPLOAD) {
			bRunning = isUploadServieRunning();
		} else {
			bRunning = isDownloadServieRunning();
		}
		
		if(bRunning) {
			mServiceControl.setImageResource(R.drawable.ic_stop);
		} else {
			mServiceControl.setImageResource(R.drawable.ic_play);
		}
	}
	
	/**
	 * Toggles the shown page's service: stops it if running, otherwise starts it and rebinds so
	 * the icon can follow it. The icon is then read from whatever the interface reports at that
	 * moment.
	 */
	protected void changeService() {
		if(mPager.getCurrentItem() == MyAdapter.PAGE_UPLOAD) {
			if(isUploadServieRunning()) {
				Util.stopUploadService(this);
				Util.showToastLong(this, getString(R.string.msg_stop_upload_service));
			} else {
				Util.startUploadService(this);
				
				checkUploadServiceBind();
				
				Util.showToastLong(this, getString(R.string.msg_start_upload_service));
			}
			
			updateServiceButton(MyAdapter.PAGE_UPLOAD);
		} else {
			if(isDownloadServieRunning()) {
				Util.stopDownloadService(this);
				Util.showToastLong(this, getString(R.string.msg_stop_download_service));
			} else {
				Util.startDownloadService(this);
				
				checkDownloadServiceBind();
				
				Util.showToastLong(this, getString(R.string.msg_start_download_service));
			}
			
			updateServiceButton(MyAdapter.PAGE_DOWNLOAD);
		}
	}
	
	protected void deleteItemAll() {
		DeleteItemsDialog deleteDialog;
		if(mPager.getCurrentItem() == MyAdapter.PAGE_UPLOAD) {
			// true selects the download list and false the upload list; the last argument 0
			// separates this dialog from the one in deleteOldItems, which passes 1.
			deleteDialog = new DeleteItemsDialog(this, false, 0);
		} else {
			deleteDialog = new DeleteItemsDialog(this, true, 0);
		}
		deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// After delete-all the page's list is refreshed and its running service is
				// stopped. Dismiss also fires when the dialog is cancelled, which stops nothing.
				if (((DeleteItemsDialog) dialog).isDeleted()) {
					updateListAndStopService(mPager.getCurrentItem());
				}
			}
		});
		
		// No dialog is shown once the activity is finishing.
		if (! isFinishing()) {
			deleteDialog.show();
		}
    }
	
	/**
	 * Refreshes the page's list, stops its service only if it reports running, then resets the
	 * icon.
	 */
	protected void updateListAndStopService(int pageNumber) {
		if(mAdapter != null) {
			mAdapter.updateList(pageNumber);
		}
		
		if(pageNumber == MyAdapter.PAGE_UPLOAD) {
			if(isUploadServieRunning()) {
				Util.stopUploadService(this);
				Util.showToastLong(TransStatusActivity.this, getString(R.string.msg_stop_upload_service));
			}
		} else {
			if(isDownloadServieRunning()) {
				Util.stopDownloadService(this);
				Util.showToastLong(TransStatusActivity.this, getString(R.string.msg_stop_download_service));
			}
		}
		
		updateServiceButton(pageNumber);
	}
	
	protected void deleteOldItems() {
		DeleteItemsDialog deleteDialog;
		if(mPager.getCurrentItem() == MyAdapter.PAGE_UPLOAD) {
			deleteDialog = new DeleteItemsDialog(this, false, 1);
		} else {
			deleteDialog = new DeleteItemsDialog(this, true, 1);
		}
		deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Unlike delete-all, the list is refreshed on every dismissal, cancel included,
				// and no service is stopped.
				if(mAdapter != null) {
					mAdapter.updateList(mPager.getCurrentItem());
				}
			}
		});
		
		if (! isFinishing()) {
			deleteDialog.show();
		}
	}
	
	protected void deleteItems() {
		if(mAdapter != null) {
			// The shown page's fragment removes its own selected items.
			mAdapter.deleteSelect(mPager.getCurrentItem());
		}
	}
	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
		@Override
		public void onPageSelected(int position) {
			// Swipes and page-button taps both end here, keeping buttons and icon in step with the
			// shown page.
			updatePage(position);
		}
	};
	
	private ServiceConnection serviceDownloadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname,IBinder obj) {
			// The icon is updated only if this service's page is shown; the other page reads the
			// field on its next selection.
			mServiceDownload = IServiceInterface.Stub.asInterface(obj);
			if(mPager != null && mPager.getCurrentItem() == MyAdapter.PAGE_DOWNLOAD) {
				updateServiceButton(MyAdapter.PAGE_DOWNLOAD);
			}
		}
		public void onServiceDisconnected(ComponentName classname) {
			mServiceDownload = null;
		}
	};
	
	private ServiceConnection serviceUploadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname,IBinder obj) {
			mServiceUpload = IServiceInterface.Stub.asInterface(obj);
			if(mPager != null && mPager.getCurrentItem() == MyAdapter.PAGE_UPLOAD) {
				updateServiceButton(MyAdapter.PAGE_UPLOAD);
			}
		}
		public void onServiceDisconnected(ComponentName classname) {
			mServiceUpload = null;
		}
	};

	/**
	 * Start broadcasts rebind so the stored interface reaches the running service; finish
	 * broadcasts only refresh the icon, and only when that page is shown.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals("bolero.intent.action.ACTION_UPLOAD_STARTED")) {
					checkUploadServiceBind(); 
				} else if (action
						.equals("bolero.intent.action.ACTION_UPLOAD_FINISHED")) {
					if(mPager != null && mPager.getCurrentItem() == MyAdapter.PAGE_UPLOAD) {
						updateServiceButton(MyAdapter.PAGE_UPLOAD);
					}				
				} else if (action
						.equals("bolero.intent.action.ACTION_DOWNLOAD_STARTED")) {
					checkDownloadServiceBind(); 
				} else if (action
						.equals("bolero.intent.action.ACTION_DOWNLOAD_FINISHED")) {
					if(mPager != null && mPager.getCurrentItem() == MyAdapter.PAGE_DOWNLOAD) {
						updateServiceButton(MyAdapter.PAGE_DOWNLOAD);
					}				
				}
			}

		}
	};
}
