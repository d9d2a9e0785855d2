/*
 * Builds and shows one status-bar notification per instance, always under the ID given at
 * construction, using a custom layout with title, mode, remaining time and a progress bar; tapping
 * it opens TransStatusActivity at a given page. The constructor first renders a stock notification
 * with a marker title and copies that title's default text color into a static field, so the
 * custom text can follow the system style. While no color has been found, a fixed fallback is
 * used. removeNotification cancels either this instance's entry or any ID passed in.
 */
package com.tellevel.dropbox.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.tellevel.dropboxbrowser.R;

/**
 * Class to Notification entry for status bar of device
 *
 */
public class NotifyManager {

	private final String TAG = "NotifyManager";
	
	public final static int NOTIFY_DOWNLOAD_ID = 8899;
	public final static int NOTIFY_UPLOAD_ID = 8898;
	
	private int mNotifyID;
	private Context mContext;
	
    public static void removeNotification(Context aContext, int aNotifyId) {
        NotificationManager myNM 
                     = (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        myNM.cancel(aNotifyId);
    }

    public void removeNotification() {
        NotificationManager myNM 
                     = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        myNM.cancel(mNotifyID);
    }
    
	public NotifyManager(Context aContext, int aNotifyId) {
		mContext = aContext;
		mNotifyID = aNotifyId;
		
		extractColors();
	}
	
	private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";
	/**
	 * Shared by all instances and null until a search finds the marker; each new instance searches
	 * again until one succeeds.
	 */
	private static Integer notification_text_color = null;

	/**
	 * Depth-first search of the view tree for the TextView whose text equals the marker, storing
	 * its default color and returning true at the first match. Other TextViews are skipped and
	 * nested groups are searched recursively.
	 */
	private boolean recurseGroup(ViewGroup gp) {
		final int count = gp.getChildCount();
		for (int i = 0; i < count; ++i) {
			if (gp.getChildAt(i) instanceof TextView) {
				final TextView text = (TextView) gp.getChildAt(i);
				final String szText = text.getText().toString();
				if (COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
					notification_text_color = text.getTextColors()
							.getDefaultColor();
					return true;
				}
			} else if (gp.getChildAt(i) instanceof ViewGroup && recurseGroup((ViewGroup) gp.getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private void extractColors() {
		// inflate a default notification and read the text color of its title

		if (null == notification_text_color) {
			try {
				// The marker is set as the content title, so the title view in the inflated stock
				// layout is the one recurseGroup matches.
				final Notification ntf = new Notification.Builder(mContext).setContentTitle(COLOR_SEARCH_RECURSE_TIP).setContentText("Utest").build();
				LinearLayout group = new LinearLayout(mContext);
				// apply inflates the RemoteViews into real views, with the temporary LinearLayout
				// as parent; the views are then dropped.
				final ViewGroup event = (ViewGroup) ntf.contentView.apply(mContext, group);
				recurseGroup(event);
				group.removeAllViews();
			} catch (Exception e) {
				// Any exception while building or inflating is logged and leaves the color null,
				// so the fallback is used.
				Log.d(TAG, "Exception = " + e.getMessage());
			}
		}

	}
		
	/**
	 * aProgress is a percentage on a bar with maximum 100. A negative time marks the transfer as
	 * finished: the bar is full, the entry auto-cancels, and no remaining-time text is set.
	 * aPageNum selects the page TransStatusActivity opens.
	 */
	public void showNotification(int aPageNum, String aTitle, String aMode, int aProgress, long time) {
		
		Intent notificationIntent = new Intent(mContext, TransStatusActivity.class);
        notificationIntent.putExtra(TransStatusActivity.PARM_PAGENUM, aPageNum);
		// The page number is the request code, so the download and upload notifications each keep
		// their own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extra of that page's one.
		PendingIntent contentIntent = PendingIntent.getActivity(
				mContext, aPageNum, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notify = new Notification();
		RemoteViews nmView = new RemoteViews(mContext.getPackageName(), R.layout.notification);

		// Fallback color, used while no stock text color has been found.
		int clrText = 0xffa0a0a0;
        if( notification_text_color != null )
        	clrText = notification_text_color;

		nmView.setTextViewText(R.id.title, aTitle);
		nmView.setTextColor(R.id.title, clrText);
		nmView.setTextViewText(R.id.mode_text, aMode);
		nmView.setTextColor(R.id.mode_text, clrText);
		// For description and contentsize only the color is set here; their text stays whatever
		// the layout holds.
		nmView.setTextColor(R.id.description, clrText);
		nmView.setTextColor(R.id.downloadspeed, clrText);
		nmView.setTextColor(R.id.contentsize, clrText);

		notify.icon = R.drawable.ic_home;
		// Example: time -1 gives a bar at 100 of 100 with auto-cancel, whatever aProgress is.
		if(time < 0) {
			notify.flags = Notification.FLAG_AUTO_CANCEL;
            nmView.setProgressBar(R.id.progress_bar, 100, 100, false);
		} else {
			String szRemain = mContext.getString(R.string.notify_remaining);
            // time is passed to String.format with the notify_remaining resource, so that format
            // must accept a long.
            nmView.setTextViewText(R.id.downloadspeed, String.format(szRemain, time));
        
			// Progress 0..99 keeps the entry ongoing only. Anything else, such as 100 or a
			// negative value, sets auto-cancel instead, and the bar still receives aProgress
			// unchanged.
			if(aProgress >= 0 && aProgress < 100) {
				notify.flags = Notification.FLAG_ONGOING_EVENT;
	            nmView.setProgressBar(R.id.progress_bar, 100, aProgress, false);
			} else {
				notify.flags = Notification.FLAG_AUTO_CANCEL;
	            nmView.setProgressBar(R.id.progress_bar, 100, aProgress, false);
			}
		}
		
        notify.contentView = nmView;
        notify.contentIntent = contentIntent;
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under the same ID replaces the earlier entry, so repeated calls update a
        // single notification.
        nm.notify(mNotifyID, notify);
	}
}
