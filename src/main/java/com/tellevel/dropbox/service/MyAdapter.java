/*
 * Supplies a ViewPager with two fragments, a download list at index PAGE_DOWNLOAD and an upload
 * list at index PAGE_UPLOAD. Both are created in the constructor and held in mItems. getItem hands
 * back the held instance and rebuilds one only if its slot is null. updateList and deleteSelect
 * forward to the fragment at a position by checking its concrete type, so callers need only a page
 * index.
 */
package com.tellevel.dropbox.service;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MyAdapter extends FragmentPagerAdapter {
	private static final String TAG = MyAdapter.class.getSimpleName();

	public static final int PAGE_DOWNLOAD = 0;
	public static final int PAGE_UPLOAD = 1;
	public static final int NUM_ITEMS = 2;

	private ArrayList<Fragment> mItems = null;

	public MyAdapter(FragmentManager fm) {
        super(fm);
        mItems = new ArrayList<Fragment>();
        Fragment newFragment = DownloadListFragment.newInstance();
        // ArrayList.add(index, item) requires index <= size, so the download fragment must be
        // added first; the upload add then lands at index 1.
        mItems.add(PAGE_DOWNLOAD, newFragment);
        newFragment = UploadListFragment.newInstance();
        mItems.add(PAGE_UPLOAD, newFragment);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Fragment getItem(int position) {
    	Fragment newFragment = null;
    	// A position at or past the list size returns null instead of a fragment.
    	if(position < mItems.size()) {
        	newFragment = mItems.get(position);
        	// The constructor fills both slots, so this rebuild runs only for a slot that was set
        	// to null; storing the new instance makes later calls reuse it.
        	if(newFragment == null) {
        		if(position == PAGE_DOWNLOAD) {
        			newFragment = DownloadListFragment.newInstance();
        		} else if(position == PAGE_UPLOAD) {
        			newFragment = UploadListFragment.newInstance();
    			}
        		
        		mItems.set(position, newFragment);
        	}
    	}
        return newFragment;
    }
    
    public void updateList(int position) {
    	// Positions past the list are ignored, and a fragment of neither list type is left
    	// untouched.
    	if(mItems != null && position < mItems.size()) {
	    	Fragment newFragment = mItems.get(position);
	    	if(newFragment instanceof DownloadListFragment) {
	    		((DownloadListFragment) newFragment).updateList();
	    	} else if(newFragment instanceof UploadListFragment) {
	    		((UploadListFragment) newFragment).updateList();
	    	}
    	}
    }
    
    public void deleteSelect(int position) {
    	if(mItems != null && position < mItems.size()) {
	    	Fragment newFragment = mItems.get(position);
	    	if(newFragment instanceof DownloadListFragment) {
	    		((DownloadListFragment) newFragment).deleteSelect();
	    	} else if(newFragment instanceof UploadListFragment) {
	    		((UploadListFragment) newFragment).deleteSelect();
	    	}
    	}
    }
}
