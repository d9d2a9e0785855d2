/*
 * Builds and places a vertical popup menu of actions against an anchor view. Items gathered by
 * addActionItem become full-width rows in a scroll view only when show runs. show then measures
 * the list, compares the room below the anchor with the room above it (which ends at the status
 * bar height), picks a side and caps the window height to that room so a long list scrolls. Each
 * row closes the menu through dismiss.
 */
package com.tellevel.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A menu of actions dropped down under an anchor view (or over it, when there is more room
 * there), one action a row with its icon left of its title; a tap runs the action and closes the
 * menu. statusBarHeight is the screen height the popup must not cover at the top.
 */
public class QuickActionVertical {
	private final View mAnchor;
	private final Context mContext;
	private final PopupWindow mWindow;
	private final int mStatusBarHeight;
	private final ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();

	public QuickActionVertical(View anchor, int statusBarHeight) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		// Util.getStatusBarHeight can come out negative before layout.
		mStatusBarHeight = Math.max(0, statusBarHeight);
		mWindow = new PopupWindow(mContext);
		mWindow.setBackgroundDrawable(new ColorDrawable(0xE0202020));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	public void addActionItem(ActionItem action) {
		mItems.add(action);
	}

	public void show() {
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		Runnable close = new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		};
		for (ActionItem item : mItems) {
			list.addView(item.createView(mContext, false, close),
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scroll = new ScrollView(mContext);
		scroll.addView(list);
		mWindow.setContentView(scroll);

		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		// roomBelow runs from the anchor's bottom edge to the screen bottom; roomAbove from the
		// status bar down to the anchor's top.
		int roomBelow = screenHeight - (location[1] + mAnchor.getHeight());
		int roomAbove = location[1] - mStatusBarHeight;

		scroll.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = scroll.getMeasuredWidth();
		int height = scroll.getMeasuredHeight();
		// Only the width is fixed here; the height depends on the side chosen below.
		mWindow.setWidth(width);

		// The left edge lines up with the anchor's left, moved left as needed so the menu stays
		// inside the screen width.
		int x = Math.max(0, Math.min(location[0], screenWidth - width));
		int y;
		// Below wins when the whole list fits there or when there is at least as much room below
		// as above. Example: 400 below, 900 above, a list 600 high goes above, 600 high, its top
		// at the anchor top minus 600; a list 1200 high is cut to 900 and starts right under the
		// status bar.
		if (height <= roomBelow || roomBelow >= roomAbove) {
			y = location[1] + mAnchor.getHeight();
			// With no room below (anchor at or past the bottom edge), the full measured height is
			// used rather than zero or a negative value.
			mWindow.setHeight(roomBelow > 0 ? Math.min(height, roomBelow) : height);
		} else {
			int shown = Math.min(height, roomAbove);
			y = location[1] - shown;
			mWindow.setHeight(shown);
		}
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		if (mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}
}
