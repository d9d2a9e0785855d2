/*
 * A counting progress dialog built on a shared layout. The constructor sets the title from a
 * string resource, makes the message a single scrolling marquee line and sets the bar to 0 of max.
 * Callers then feed setMessage and setProgress as items go by, and setProgressMax when the total
 * changes.
 */
package com.tellevel.dropboxbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One message line over one bar that counts items against the max passed to the constructor. It
 * uses the two-line progress layout with its second line hidden.
 */
public class OneLineDialog extends Dialog {

	private ProgressBar mProgress;
	private TextView mDisplayMsg;

	public OneLineDialog(Context context, int resourceTitle, int max, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twoline_progress);

		TextView title = (TextView)findViewById(R.id.download_title);
		title.setText(resourceTitle);
		mDisplayMsg = (TextView)findViewById(R.id.message);
		mDisplayMsg.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mDisplayMsg.setSingleLine();
		// A marquee scrolls only while its view is selected.
		mDisplayMsg.setSelected(true);
		mDisplayMsg.setHorizontalFadingEdgeEnabled(true);
		mProgress = (ProgressBar)findViewById(R.id.scan_progress);

		findViewById(R.id.message2).setVisibility(View.GONE);
		findViewById(R.id.scan_progress2).setVisibility(View.GONE);

		mProgress.setMax(max);
		mProgress.setProgress(0);
	}

	public void setProgressMax(Long max) {
		if (mProgress != null && max != null) {
			// Narrowed to int, since ProgressBar takes an int; a null max keeps the old one.
			mProgress.setMax(max.intValue());
		}
	}

	/**
	 * Sets the position, the count of items done so far.
	 */
	public void setProgress(int num) {
		if (mProgress != null) {
			mProgress.setProgress(num);
		}
	}

	public void setMessage(String message) {
		if (mDisplayMsg != null) {
			mDisplayMsg.setText(message);
		}
	}
}
