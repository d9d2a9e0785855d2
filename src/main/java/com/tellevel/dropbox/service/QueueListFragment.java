/*
 * Shows one transfer queue table as a checkable list and keeps it current. The fragment builds a
 * QueueAdapter once its activity exists. It registers a content observer on the queue's URI, so
 * each provider change calls reload on the main thread, and it drops that observer when its view
 * goes. Taps toggle a row id in the adapter's selected set. deleteSelect removes those rows
 * through Util and reloads, and updateList forces a reload from outside.
 */
package com.tellevel.dropbox.service;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.dropbox.provider.ProviderConstants;
import com.tellevel.dropboxbrowser.R;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A queue page of TransStatusActivity (DownloadListFragment, UploadListFragment): each row with its
 * status; a tap checks or unchecks a row for deleteSelect. The list follows the provider's changes
 * while a service runs.
 */
abstract class QueueListFragment extends ListFragment {

	/**
	 * True for the download table and false for upload; the subclass constructor fixes it.
	 */
	private final boolean mDownload;
	private QueueAdapter mAdapter;
	private ContentObserver mObserver;

	QueueListFragment(boolean download) {
		mDownload = download;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new QueueAdapter(getActivity(), mDownload);
		setListAdapter(mAdapter);
		mObserver = QueueAdapter.observe(getActivity(), mAdapter);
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

	/**
	 * This does nothing if called before onActivityCreated has made the adapter; deleteSelect
	 * below does the same.
	 */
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

	/**
	 * The rows of one queue (download or upload) with their status and the checked row ids. Rows
	 * are built in code: a check box, the name and the status text.
	 */
	static class QueueAdapter extends BaseAdapter {
		private final Context mContext;
		private final boolean mDownload;
		/**
		 * Parallel to mNames, so index i of both lists is the same row; the status is kept as a
		 * long beside the id.
		 */
		private final ArrayList<long[]> mRows = new ArrayList<long[]>(); // {_id, status}
		private final ArrayList<String> mNames = new ArrayList<String>();
		/**
		 * Holds row ids, not positions, so a check stays on its row when a reload shifts the rows.
		 */
		private final HashSet<Long> mSelected = new HashSet<Long>();

		QueueAdapter(Context context, boolean download) {
			mContext = context;
			mDownload = download;
			// Filled at once, so the first getCount already sees the table.
			reload();
		}

		/** Reloads the list whenever the queue table or one of its rows changes. */
		static ContentObserver observe(Context context, final QueueAdapter adapter) {
			// The handler is on the main looper, so reload and its notifyDataSetChanged run on the
			// UI thread.
			ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public void onChange(boolean selfChange) {
					adapter.reload();
				}
			};
			context.getContentResolver().registerContentObserver(adapter.uri(), true, observer);
			return observer;
		}

		Uri uri() {
			return mDownload ? ProviderConstants.CONTENT_URI_DOWNLOAD : ProviderConstants.CONTENT_URI_UPLOAD;
		}

		/**
		 * Rereads every row in _id order and rebuilds both lists; a null cursor leaves the list
		 * empty. Checks whose ids have gone are dropped: selected {3, 7} with row 7 deleted
		 * elsewhere leaves {3}.
		 */
		void reload() {
			mRows.clear();
			mNames.clear();
			HashSet<Long> present = new HashSet<Long>();
			Cursor cr = null;
			try {
				// The getters below depend on this column order: 0 _id, 1 title, 2 fullpath, 3
				// status.
				cr = mContext.getContentResolver().query(uri(), new String[] { "_id", "title", "fullpath", "status" }, null, null, "_id ASC");
				while (cr != null && cr.moveToNext()) {
					long id = cr.getLong(0);
					// An upload row's title is the cloud folder; its name is the local file's.
					String name = mDownload ? cr.getString(1) : new File(cr.getString(2)).getName();
					mRows.add(new long[] { id, cr.getInt(3) });
					mNames.add(name);
					present.add(id);
				}
			} finally {
				if (cr != null) {
					// The cursor is closed even when reading a row throws.
					cr.close();
				}
			}
			mSelected.retainAll(present);
			notifyDataSetChanged();
		}

		void toggle(int position) {
			// remove returns false when the id was not checked, and only then is it added, so each
			// tap flips the row.
			Long id = mRows.get(position)[0];
			if (!mSelected.remove(id)) {
				mSelected.add(id);
			}
			notifyDataSetChanged();
		}

		void deleteSelected() {
			for (Long id : new ArrayList<Long>(mSelected)) {
				if (mDownload) {
					Util.deleteDownloadItem(mContext, id);
				} else {
					Util.deleteUploadItem(mContext, id);
				}
			}
			// The list is reloaded right away rather than left to the observer's later callbacks.
			mSelected.clear();
			reload();
		}

		/**
		 * Codes 0, 1, 2, -98 and -99 each have their own text, some chosen by direction. Any other
		 * value shows the error text with the number, e.g. status 7 gives the error word followed
		 * by " (7)".
		 */
		String statusText(int status) {
			switch (status) {
			case 0:
				return mContext.getString(mDownload ? R.string.download : R.string.upload);
			case 1:
				return mContext.getString(mDownload ? R.string.notify_download_completed : R.string.notify_upload_completed);
			case 2:
				return mContext.getString(R.string.overwrite_skip);
			case -98:
				return mContext.getString(R.string.notify_error_wifionly);
			case -99:
				return mContext.getString(mDownload ? R.string.msg_cancelled_download : R.string.msg_cancelled_upload);
			default:
				return mContext.getString(R.string.error) + " (" + status + ")";
			}
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are the provider's _id values, which is why hasStableIds can return true.
			return mRows.get(position)[0];
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are always ones built below, so the casts and child indexes hold:
			// child 0 is the check box, and child 1 is a vertical layout with the name first, then
			// the status.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				// Converts 8 dp of padding to pixels for this screen's density.
				int pad = (int) Util.convertDipToPixel(mContext, 8);
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(pad, pad, pad, pad);
				CheckBox check = new CheckBox(mContext);
				// The row's tap does the checking, so the box takes no focus or clicks of its own.
				check.setFocusable(false);
				check.setClickable(false);
				row.addView(check);
				LinearLayout texts = new LinearLayout(mContext);
				texts.setOrientation(LinearLayout.VERTICAL);
				texts.addView(new TextView(mContext));
				texts.addView(new TextView(mContext));
				// A width of 0 with weight 1 lets the texts take all the room left beside the box.
				row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			long[] item = mRows.get(position);
			((CheckBox) row.getChildAt(0)).setChecked(mSelected.contains(item[0]));
			LinearLayout texts = (LinearLayout) row.getChildAt(1);
			((TextView) texts.getChildAt(0)).setText(mNames.get(position));
			((TextView) texts.getChildAt(1)).setText(statusText((int) item[1]));
			return row;
		}
	}
}
