/*
 * A confirm dialog for clearing a transfer queue. The constructor builds the whole view, picks the
 * message by mode and wires both buttons. OK hands the direction and the old-rows flag to Util's
 * delete calls, then sets mDeleted before dismissing. Cancel only cancels. A caller's dismiss
 * listener can therefore read isDeleted to tell the two outcomes apart.
 */
package com.tellevel.dropbox.service;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tellevel.dropboxbrowser.R;
import com.tellevel.utils.Util;

/**
 * Asks before deleting rows of the download or upload queue: mode 0 all rows, mode 1 the old rows
 * (those no longer waiting: neither 0 nor -99). It closes after either button.
 */
public class DeleteItemsDialog extends Dialog {

	/**
	 * Any other mode value shows the delete-all text and deletes every row.
	 */
	private static final int MODE_OLD = 1;

	private final boolean mDownload;
	private final int mMode;
	private boolean mDeleted;

	public DeleteItemsDialog(Context context, boolean download, int mode) {
		super(context);
		mDownload = download;
		mMode = mode;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_delete);

		TextView msg = (TextView) findViewById(R.id.dialog_targetname);
		msg.setText(mMode == MODE_OLD ? R.string.delete_old : R.string.delete_all);

		TextView okButton = (TextView) findViewById(R.id.dialog_ok);
		okButton.setText(R.string.delete);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bOld = (mMode == MODE_OLD);
				if (mDownload) {
					Util.deleteDownloadItems(getContext(), bOld);
				} else {
					Util.deleteUploadItems(getContext(), bOld);
				}
				// This is set before dismiss, so a dismiss listener already sees true.
				mDeleted = true;
				dismiss();
			}
		});

		TextView cancelButton = (TextView) findViewById(R.id.dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/** Whether the rows were deleted, rather than the dialog cancelled. */
	public boolean isDeleted() {
		return mDeleted;
	}
}
