/*
 * Two-line transfer progress dialog: the top bar tracks bytes of the current item in thousandths,
 * and the bottom bar counts items. Call setProgressMax with the byte total before initProgress,
 * which uses that total to choose a determinate or an indeterminate top bar. setProgress then adds
 * byte deltas.
 */
package com.tellevel.dropboxbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TransferDialog extends Dialog {

	private ProgressBar mProgress;
	private ProgressBar mProgress2;
	private TextView mDisplayMsg;
	private TextView mDisplayMsg2;
	private long mCurrent;
	private long mMax;

	/**
	 * max sets the item count for the bottom bar; the top bar always runs over 1000 steps.
	 */
	public TransferDialog(Context context, int resourceTitle, int max, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twoline_progress);

		TextView title = (TextView)findViewById(R.id.download_title);
		title.setText(resourceTitle);
		mDisplayMsg = (TextView)findViewById(R.id.message);
		mProgress = (ProgressBar)findViewById(R.id.scan_progress);

		mDisplayMsg2 = (TextView)findViewById(R.id.message2);
		mProgress2 = (ProgressBar)findViewById(R.id.scan_progress2);

		mProgress.setMax(1000);
		mProgress.setProgress(0);
		mProgress2.setMax(max);
		mProgress2.setProgress(0);
		mCurrent = 0;
	}

	/**
	 * Resets the accumulated byte count, so each new item starts from zero.
	 */
	public void setProgressMax(Long max) {
		this.mMax = max;
		this.mCurrent = 0;
	}

	public void initProgress(String message) {
		if (mDisplayMsg != null) {
			mDisplayMsg.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mDisplayMsg.setSingleLine();
			mDisplayMsg.setSelected(true);
			mDisplayMsg.setHorizontalFadingEdgeEnabled(true);
			mDisplayMsg.setText(message);
		}

		if (mMax > 0) {
			mProgress.setIndeterminate(false);
			mProgress.setMax(1000);
			mProgress.setProgress(0);
		} else {
			mProgress.setProgress(0);
			mProgress.setIndeterminate(true);
		}
	}
	public void setMessage(String message) {
		if (mDisplayMsg != null) {
			mDisplayMsg.setText(message);
		}
	}

	public void setMessage2(String message) {
		if (mDisplayMsg2 != null) {
			mDisplayMsg2.setText(message);
		}
	}

	/**
	 * Takes the bytes moved since the last call, not a running total: with mMax 4000, two calls of
	 * 1000 give 2000 * 1000 / 4000 = 500. The product is computed in long before dividing, and
	 * while no total is known the bar is left untouched.
	 */
	public void setProgress(long current) {
		if (mProgress != null) {
			mCurrent += current;
			if (mMax > 0) {
				int progress = (int)((mCurrent * 1000) / mMax);
				mProgress.setProgress(progress);
			}
		}
	}

	public void setProgress2Max(int max) {
		if (mProgress2 != null) {
			mProgress2.setMax(max);
		}
	}

	public void setProgress2(int num) {
		if (mProgress2 != null) {
			mProgress2.setProgress(num);
		}
	}
}
