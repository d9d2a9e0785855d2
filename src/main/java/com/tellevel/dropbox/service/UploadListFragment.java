package com.tellevel.dropbox.service;

/**
 * The upload queue page of TransStatusActivity.
 */
public class UploadListFragment extends QueueListFragment {

	public UploadListFragment() {
		super(false);
	}

	public static UploadListFragment newInstance() {
		return new UploadListFragment();
	}
}
