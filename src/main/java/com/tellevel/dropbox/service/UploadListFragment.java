package com.tellevel.dropbox.service;

import android.database.ContentObserver;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

/**
 * The upload queue page of TransStatusActivity, as DownloadListFragment for the upload rows.
 */
public class UploadListFragment extends ListFragment {

	private DownloadListFragment.QueueAdapter mAdapter;
	private ContentObserver mObserver;

	public static UploadListFragment newInstance() {
		return new UploadListFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new DownloadListFragment.QueueAdapter(getActivity(), false);
		setListAdapter(mAdapter);
		mObserver = DownloadListFragment.QueueAdapter.observe(getActivity(), mAdapter);
	}

	@Override
	public void onDestroyView() {
		// The pager may drop and rebuild the page's view; each build registers its own observer.
		if (mObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.toggle(position);
	}

	public void updateList() {
		if (mAdapter != null) {
			mAdapter.reload();
		}
	}

	public void deleteSelect() {
		if (mAdapter != null) {
			mAdapter.deleteSelected();
		}
	}
}
