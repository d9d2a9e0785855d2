/*
 * Builds and places a one-row popup of actions next to an anchor view. Items are only collected by
 * addActionItem; show builds a fresh horizontal row of item views inside a scroll view, measures
 * it, centres it on the anchor and clamps it to the screen. Every item view gets a Runnable that
 * calls dismiss, so a tapped item closes the bar through the same path as any other caller.
 */
package com.tellevel.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * A bar of actions popped up over (or, without room, under) an anchor view, such as a list row.
 * Each action shows its icon over its title; a tap runs the action and closes the bar.
 */
public class QuickAction {
	/** The style MainActivity asks for: the bar grows in, as a dialog does. */
	public static final int ANIM_AUTO = 4;

	private final View mAnchor;
	private final Context mContext;
	private final PopupWindow mWindow;
	private final ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	/**
	 * Any value other than ANIM_AUTO makes show pass -1 to setAnimationStyle.
	 */
	private int mAnimStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mWindow = new PopupWindow(mContext);
		mWindow.setBackgroundDrawable(new ColorDrawable(0xE0202020));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		mItems.add(action);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	/**
	 * The content is rebuilt on every call, so items added after an earlier show appear on the
	 * next one.
	 */
	public void show() {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		Runnable close = new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		};
		for (ActionItem item : mItems) {
			row.addView(item.createView(mContext, true, close));
		}
		HorizontalScrollView scroll = new HorizontalScrollView(mContext);
		scroll.addView(row);
		mWindow.setContentView(scroll);
		mWindow.setAnimationStyle(mAnimStyle == ANIM_AUTO ? android.R.style.Animation_Dialog : -1);

		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(),
				location[1] + mAnchor.getHeight());
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

		// Measured with the screen width as the most it may take, so width never exceeds
		// screenWidth and the clamp below never gets a negative upper bound.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = scroll.getMeasuredWidth();
		int height = scroll.getMeasuredHeight();

		int x = anchorRect.centerX() - width / 2;
		// Example: an anchor centred at 540 and a bar 300 wide give x = 390; on a 1080-pixel
		// screen an anchor centred at 1000 gives 850, clamped to 780 so the right edge stays on
		// screen.
		x = Math.max(0, Math.min(x, screenWidth - width));
		// Over the anchor when it fits there, else under it.
		int y = anchorRect.top - height;
		// Example: anchor top 100 and bar height 150 give -50, so the bar goes under the anchor,
		// starting at its bottom edge; no check is made that it fits there.
		if (y < 0) {
			y = anchorRect.bottom;
		}
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Does nothing when the window is not showing, so the item Runnable and outside callers may
	 * both call it.
	 */
	public void dismiss() {
		if (mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}
}
