/*
 * Backs a list or grid of Dropbox entries kept in a linked list, with a map of selected row
 * positions beside it. Items are appended one at a time, then reordered by setSortBy through the
 * inner comparator, which always puts directories ahead of files and then orders by title, date or
 * size. getView inflates or reuses a row, colors it by selection and picks an icon, handing remote
 * thumbnails to ImageDownloader with a type-specific placeholder. Selection is keyed by position,
 * so any reorder or clear empties it. The feed list doubles as the lock for list and selection
 * changes.
 */
package com.tellevel.dropboxbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.utils.ImageDownloader;
import com.tellevel.utils.Util;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

public class CloudAdapter extends BaseAdapter {
	private static final String TAG = CloudAdapter.class.getSimpleName();
	/**
	 * Handed out directly by getFeed, and used as the monitor for add, clear, sort and the item
	 * lookup in getView.
	 */
	private LinkedList<DropboxItemInfo> mFeedItems = new LinkedList<DropboxItemInfo>();
	/**
	 * Keys are row positions, not item ids; a key is present only while its row is selected.
	 */
	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();	// Selected rows.
	private boolean mIsList;
	/**
	 * Sort mode 0 to 5 as read by IgnoreCaseComparator; 0, the default, is title ascending.
	 */
	private int mSort = 0;
	private Locale mLocale;
	private Context mContext;
	private Bitmap mdefaultIcon;
	private Bitmap mdefaultDocIcon;
	private Bitmap mdefaultXclIcon;
	private Bitmap mdefaultPptIcon;
	private Bitmap mdefaultPdfIcon;
	private DropboxManager mCloudManager;
	/**
	 * Numeric date plus 24-hour time, used for the date column in getView.
	 */
	private int mdateFormatFlags;
	private final ImageDownloader imageDownloader;
	private LayoutInflater mInflater;
	
	CloudAdapter(Context context, DropboxManager cm) {
		mContext = context;
		mCloudManager = cm;
		imageDownloader = new ImageDownloader(mCloudManager);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLocale = mContext.getResources().getConfiguration().locale;
		
		mdateFormatFlags =
	            DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_24HOUR |
	            DateUtils.FORMAT_SHOW_DATE |
	            DateUtils.FORMAT_SHOW_TIME;
		
		// Decoded once here so every row shares these bitmaps; the photo, video, audio and folder
		// icons are instead decoded per row in getView.
		mdefaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file);
		mdefaultDocIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_word);
		mdefaultXclIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_excel);
		mdefaultPptIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_powerpoint);
		mdefaultPdfIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_pdf);		
	}

	public LinkedList<DropboxItemInfo> getFeed() {
		return mFeedItems;
	}

	public void addItem(DropboxItemInfo newItem) {
		synchronized(mFeedItems) {
			mFeedItems.add(newItem);
		}
		// Notifying on each add refreshes the view once per appended item.
		notifyDataSetChanged();
	}

    /**
     * Empties feed and selection together under the feed lock; unlike addItem, no change
     * notification is sent here.
     */
    public void clear() {
        if(mFeedItems != null) {
        	synchronized(mFeedItems) {
	            mFeedItems.clear();
	            mSelection.clear();
        	}
        }
    }
	
	/**
	 * A negative nSort keeps the current mode, so setSortBy(-1) re-sorts with the last mode. The
	 * selection is cleared because its position keys no longer match the reordered rows.
	 */
	public void setSortBy(int nSort) {
		if(nSort >= 0)
			mSort = nSort;
		IgnoreCaseComparator cc = new IgnoreCaseComparator(mSort);
		
		synchronized(mFeedItems) {
			Collections.sort(mFeedItems, cc);
			mSelection.clear();
		}
	}
	
	public int getSortBy() {
		return mSort;
	}
	
	/**
	 * Directories sort before files in every mode. Within the same kind: mode 1 is title
	 * descending, 2 date ascending, 3 date descending, 4 size ascending, 5 size descending, any
	 * other value title ascending. Titles are lowercased and compared by a Collator for the
	 * adapter locale, or the default locale when that is null.
	 */
	class IgnoreCaseComparator implements Comparator<DropboxItemInfo> {
		private int mSort = 0;
		
		public IgnoreCaseComparator(int nSort) {
			if(nSort >= 0)
				mSort = nSort;
		}
		@Override
		public int compare(DropboxItemInfo object1, DropboxItemInfo object2) {
			int ret = 0;
			
			if(object1.isDirectory() && !object2.isDirectory()) {
				ret = -1;
			}
			else if(!object1.isDirectory() && object2.isDirectory()) {
				ret = 1;
			}
			else {
				Collator usCollator;
				
				if(mLocale != null)
					usCollator = Collator.getInstance(mLocale);
				else
					usCollator = Collator.getInstance();
				
				if(mSort == 1) {
					ret = usCollator.compare(object2.title.toLowerCase(), object1.title.toLowerCase());
				}
				else if(mSort == 2) {
					// Example: updated 100 on object1 and 200 on object2 gives -1, so the older
					// item comes first.
					if(object2.updated < object1.updated)
						ret = 1;
					else if(object2.updated > object1.updated)
						ret = -1;
					else
						ret = 0;
				}
				else if(mSort == 3) {
					if(object1.updated < object2.updated)
						ret = 1;
					else if(object1.updated > object2.updated)
						ret = -1;
					else
						ret = 0;
					
				}
				else if(mSort == 4) {
					if(object2.size < object1.size)
						ret = 1;
					else if(object2.size > object1.size)
						ret = -1;
					else
						ret = 0;
				}
				else if(mSort == 5) {
					if(object1.size < object2.size)
						ret = 1;
					else if(object1.size > object2.size)
						ret = -1;
					else
						ret = 0;
				}
				else {
					ret = usCollator.compare(object1.title.toLowerCase(), object2.title.toLowerCase());
				}
			}
			
			return ret;
		}
	}

	private class ViewHolder {
	  TextView text; 
	  ImageView icon; 
	  TextView size; 
	  TextView date;
	}
	
	/**
	 * Caches the row's child views in a ViewHolder stored as the view's tag so recycled rows skip
	 * the lookups; size and date may be null when the layout lacks those views.
	 */
	private ViewHolder newHolderAndSetView(View conView) {
		ViewHolder holder = new ViewHolder();

		holder.text = (TextView) conView.findViewById(R.id.text); 
		holder.icon = (ImageView) conView.findViewById(R.id.icon);
		holder.size = (TextView) conView.findViewById(R.id.desc_size);
		holder.date = (TextView) conView.findViewById(R.id.desc_date);
		conView.setTag(holder);
		
		return holder;
	}
	
	@Override
	public int getCount() {
		return mFeedItems != null ? mFeedItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFeedItems != null && position < mFeedItems.size() ?
				mFeedItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids shift after a sort.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		boolean bNormalRow = false;
		
		DropboxItemInfo item = null;
		// The position must fall inside the feed for an item to be fetched; otherwise item stays
		// null.
		if(position < mFeedItems.size()) {
			synchronized(mFeedItems) {
				item = mFeedItems.get(position);
			}
		}
		
		if(item == null) {
			holder = newHolderAndSetView(convertView);
		}
		else {
			int id = R.layout.list_item;
			
			// List mode inflates list_item, grid mode grid_item, as chosen by setViewMode.
			if(!mIsList)
				id = R.layout.grid_item;
			
			if(convertView == null) {
				convertView = mInflater.inflate(id, null);
				holder = newHolderAndSetView(convertView);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
				// A recycled view without a holder tag is replaced by a fresh inflation instead of
				// being reused.
				if(holder == null) {
					convertView = mInflater.inflate(id,  null);
					holder = newHolderAndSetView(convertView);
				}
			}
			
			bNormalRow = true;
		}
		
		if(bNormalRow && item != null && position < mFeedItems.size()) {
			boolean bSelect = isSelect(position);
			
			holder.text.setText(item.title);
			// Both colors are set explicitly so a recycled row never keeps the previous row's
			// selection color.
			if(bSelect)
				holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
			else
				holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
				
			if(holder.date != null)
				holder.date.setText(DateUtils.formatDateTime(mContext, item.updated, mdateFormatFlags));
				
			if(item.isDirectory()) {
				holder.icon.setImageBitmap(
						BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_folder));
				holder.icon.setScaleType(ImageView.ScaleType.CENTER);
				if(holder.size != null) {
					holder.size.setVisibility(View.VISIBLE);
					holder.size.setText(String.format(mContext.getString(R.string.number_format), item.size));
				}
				
				if(holder.size != null)
					holder.size.setVisibility(View.GONE);
			}
			else {
				holder.icon.setScaleType(ImageView.ScaleType.CENTER);
				
				// Pick the placeholder icon by file type
				Bitmap conIcon = mdefaultIcon;
				// Types not listed here keep the generic file bitmap.
				if(item.type == Util.FILE_TYPE_PHOTO)
					conIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_photo);
				else if(item.type == Util.FILE_TYPE_VIDEO)
					conIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_video);
				else if(item.type == Util.FILE_TYPE_AUDIO)
					conIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_music);
				else if(item.type == Util.FILE_TYPE_WORD)
					conIcon = mdefaultDocIcon;
				else if(item.type == Util.FILE_TYPE_EXCEL)
					conIcon = mdefaultXclIcon;
				else if(item.type == Util.FILE_TYPE_PPT)
					conIcon = mdefaultPptIcon;
				else if(item.type == Util.FILE_TYPE_PDF)
					conIcon = mdefaultPdfIcon;
				
				// The "?size=m" suffix is added to the thumbnail address, and conIcon goes along
				// as the downloader's placeholder.
				if(item.thumb != null) {
					imageDownloader.download(mContext, item.thumb + "?size=m", holder.icon, conIcon);
				}
				else
					holder.icon.setImageBitmap(conIcon);
				
				// File size is shown only in list mode; grid rows hide the size view.
				if(mIsList && holder.size != null) {
					holder.size.setVisibility(View.VISIBLE);
					String filesize = Formatter.formatFileSize(mContext, item.size);
					holder.size.setText(filesize);
				}
				else if(holder.size != null)
					holder.size.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	/**
	 * Selecting all stores true for every current position 0 to size-1; deselecting empties the
	 * map.
	 */
	public void selectAll(boolean bSelect) {
		if(mSelection != null) {
			if(bSelect) {
				for(int i = 0; i < mFeedItems.size(); i++) {
					mSelection.put(i, bSelect);
				}
			}
			else
				mSelection.clear();
		}
	}
	
	/**
	 * Deselecting removes the key, so the map only ever holds true values.
	 */
	public void setSelect(int nIdex, boolean bSelect) {
		if(mSelection != null) {
			if(bSelect)
				mSelection.put(nIdex,  bSelect);
			else
				mSelection.remove(nIdex);
		}
	}
	
	public boolean isSelect(int nIndex) {
		return mSelection != null && mSelection.containsKey(nIndex) ?
			mSelection.get(nIndex) : false;
	}
	
	public Set<Integer> getSelection() {
		// HashMap.keySet returns a live view, so later selection changes show through it.
		return mSelection != null ? mSelection.keySet() : null;
	}
	
	/**
	 * Only rows inflated afterwards use the new layout; a recycled view that already has a holder
	 * is reused as it is.
	 */
	public void setViewMode(boolean bIsList) {
		mIsList = bIsList;
	}
}
