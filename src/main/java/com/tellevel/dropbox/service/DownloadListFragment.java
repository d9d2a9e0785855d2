/*
 * Passes true, so the shared queue page reads and deletes download rows.
 */
package com.tellevel.dropbox.service;

/**
 * The download queue page of TransStatusActivity.
 */
public class DownloadListFragment extends QueueListFragment {

	public DownloadListFragment() {
		super(true);
	}

	public static DownloadListFragment newInstance() {
		return new DownloadListFragment();
	}
}
