/*
 * Holds the title, icon and tap listener for one popup entry and builds its view on demand.
 * createView makes a white single-line TextView with the icon as a compound drawable, centered
 * above the text or at its left. It wraps the listener so the popup's afterClick runs after it.
 */
package com.tellevel.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * One row of a QuickAction or QuickActionVertical popup: icon, title and what a tap runs.
 */
public class ActionItem {
	private String mTitle;
	private Drawable mIcon;
	private OnClickListener mListener;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	/**
	 * The row view: the title with the icon on top (a bar) or on the left (a menu). A tap runs the
	 * item's listener, then afterClick.
	 */
	View createView(Context context, boolean iconOnTop, final Runnable afterClick) {
		TextView view = new TextView(context);
		view.setText(mTitle);
		view.setTextColor(Color.WHITE);
		view.setSingleLine();
		// Converts 8 dp of padding to pixels, with half that between icon and text; at density 2
		// this gives 16 px of padding and an 8 px gap.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setCompoundDrawablePadding(pad / 2);
		if (iconOnTop) {
			view.setGravity(Gravity.CENTER);
			view.setCompoundDrawablesWithIntrinsicBounds(null, mIcon, null, null);
		} else {
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null, null);
		}
		view.setClickable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either may be null; without a listener, afterClick still runs.
				if (mListener != null) {
					mListener.onClick(v);
				}
				if (afterClick != null) {
					afterClick.run();
				}
			}
		});
		return view;
	}
}
