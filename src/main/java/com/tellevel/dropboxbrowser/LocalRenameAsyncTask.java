/*
 * Wraps a File.renameTo in an AsyncTask with a progress dialog. The dialog is built in the
 * constructor, shown in onPreExecute only while the activity is alive, and dismissed by
 * closeDialog from either onPostExecute or onCancelled. The result reaches the rest of the app
 * only through DropboxUtil.sendMessage.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;

import com.tellevel.dropbox.DropboxUtil;

import java.io.File;

/**
 * Renames one local file or folder off the UI thread and reports under "rename": 1 on success,
 * -1 when the name is empty or the rename fails.
 */
public class LocalRenameAsyncTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = LocalRenameAsyncTask.class.getSimpleName();
	private ProgressDialog mLoadingDialog;
	private Activity mContext;
	private File mItem;
	private String mNewName;
	private String mNewExt;

	public LocalRenameAsyncTask(Activity context, File item, String newName, String newfileExt) {
		mContext = context;
		mItem = item;
		mNewName = newName;
		mNewExt = newfileExt;
		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getResources().getString(R.string.msg_renameing));
	}

	@Override
	protected void onPreExecute() {
		try {
			// Showing a dialog on a finishing activity's window can throw. The check and the catch
			// let the rename go ahead without the dialog.
			if (mContext != null && !mContext.isFinishing()) {
				mLoadingDialog.show();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (mItem == null || mNewName == null || mNewName.length() == 0) {
			return -1;
		}

		// The extension is appended as given, with no dot added, and the file stays in its parent
		// folder. For example, name report with extension .txt gives parent/report.txt.
		String filename = mNewName;
		if (mNewExt != null) {
			filename += mNewExt;
		}
		File target = new File(mItem.getParentFile(), filename);
		// renameTo signals failure by returning false, which becomes -1.
		return mItem.renameTo(target) ? 1 : -1;
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}

	@Override
	protected void onCancelled() {
		// -99 marks a cancel: the dialog goes, but no result message is sent.
		closeDialog(-99);
		super.onCancelled();
	}

	private void closeDialog(int postResult) {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		if (postResult != -99) {
			DropboxUtil.sendMessage(mContext, "rename", postResult, null);
		}
	}
}
