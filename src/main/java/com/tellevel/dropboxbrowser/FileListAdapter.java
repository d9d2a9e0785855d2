/*
 * Adapts the contents of one local folder, held in a FolderBrowser, into list or grid item views.
 * setFolder and reloadCurrentFolder load a path into mFolders and notify the view, and getView
 * then reads each file and its selection state by position. A folder row shows a folder icon and
 * its child count. A file row shows a thumbnail when Util supplies one, or else hands a type-based
 * default bitmap to imageDownloader, plus its size and date. setViewMode decides the layout only
 * for views inflated after it is called.
 */
package com.tellevel.dropboxbrowser;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.tellevel.dropbox.DropboxUtil;
import com.tellevel.utils.FolderBrowser;
import com.tellevel.utils.ImageDownloader;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.Locale;
import java.util.Set;

public class FileListAdapter extends BaseAdapter {
	/**
	 * A single downloader serves every row this adapter creates.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private Context mContext;
	private FolderBrowser mFolders;
	private LayoutInflater mInflater;    
	private boolean mIsList;		
	private Bitmap mdefaultIcon;
	private Bitmap mdefaultDocIcon;
	private Bitmap mdefaultXclIcon;
	private Bitmap mdefaultPptIcon;
	private Bitmap mdefaultPdfIcon;
	
    /**
     * Caches a row's child views so findViewById runs once per inflated view. size and date may be
     * missing from a layout, hence the null checks on them in getView.
     */
    private class ViewHolder {  
        TextView text;  
        ImageView icon;  
        TextView size;
        TextView date;
    }  
    
	public FileListAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);  
		
		Configuration config = mContext.getResources().getConfiguration();
		Locale locale = config.locale;
	    
		mFolders = new FolderBrowser(locale);
		
		// The document and generic file icons are decoded once here and reused. Folder and media
		// icons are decoded again on every getView call.
		mdefaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file);
		mdefaultDocIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_word);
		mdefaultXclIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_excel);
		mdefaultPptIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_powerpoint);
		mdefaultPdfIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_pdf);
	} 

	@Override
	public int getCount() {
		return mFolders != null ? mFolders.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFolders != null ? mFolders.getFile(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids refer to different files after the folder is
		// reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		
		// mIsList is read only when inflating. A recycled convertView keeps the list or grid
		// layout it was created with.
		if (convertView == null) {
			int layout_res = R.layout.list_item;
			
			if (!mIsList) {
				layout_res = R.layout.grid_item;
			}
			convertView = mInflater.inflate(layout_res, null);
			
			vh = new ViewHolder();
	        vh.text = (TextView) convertView.findViewById(R.id.text);
	        vh.icon = (ImageView) convertView.findViewById(R.id.icon);
	        vh.size = (TextView) convertView.findViewById(R.id.desc_size);
	        vh.date = (TextView) convertView.findViewById(R.id.desc_date);
	        
	        convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// These early returns hand back a recycled view unchanged, still showing whatever it last
		// displayed.
		if (mFolders == null) {
			return convertView;
		}
		
		File file = mFolders.getFile(position);
		if (file == null) {
			return convertView;
		}
		
		boolean bSelect = mFolders.isSelect(position);
		String fullpath = file.getAbsolutePath();

		
		vh.text.setText(file.getName());
		if (bSelect) {
			vh.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
		} else {
			vh.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
		}
		
		if (file.isDirectory()) {
			vh.icon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_folder));
			vh.icon.setScaleType(ScaleType.CENTER);
			if (vh.date != null) {
				vh.date.setVisibility(View.GONE);
			}
			if (vh.size != null) {
				vh.size.setVisibility(View.VISIBLE);
				
				int count = 0;
				// list() returns null when the folder cannot be read, which is counted as 0
				// children.
				String[] lists = file.list();
				if (lists != null) {
					count = lists.length;
				}
				vh.size.setText(String.format(mContext.getString(R.string.number_format), count));
			}
		} else {
			// A thumbnail returned by Util is cropped to fill the icon. Otherwise a default icon
			// is chosen: first by MIME prefix (image, audio, video), then by document type code,
			// then the generic file icon.
			Bitmap bm = Util.miniThumbBitmap(mContext, fullpath);
			if (bm != null) {
				vh.icon.setScaleType(ScaleType.CENTER_CROP);
				vh.icon.setImageBitmap(bm);
			} else {
				Bitmap defaultIcon = null;
				String mimeType = Util.chooseMimeTypeFromFilename(fullpath);
				if (mimeType != null) {
					if (mimeType.startsWith("image")) {
						defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_photo);
					} else if (mimeType.startsWith("audio")) {
						defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_music);
					} else if (mimeType.startsWith("video")) {
						defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_video);
					}
				}
				if (defaultIcon == null) {
					// document types: 2 word, 5 excel, 4 powerpoint, 6 pdf
					int filetype = DropboxUtil.acceptWebViewFileType(fullpath);
					if (filetype == Util.FILE_TYPE_WORD) {
						defaultIcon = mdefaultDocIcon;
					} else if (filetype == Util.FILE_TYPE_EXCEL) {
						defaultIcon = mdefaultXclIcon;
					} else if (filetype == Util.FILE_TYPE_PPT) {
						defaultIcon = mdefaultPptIcon;
					} else if (filetype == Util.FILE_TYPE_PDF) {
						defaultIcon = mdefaultPdfIcon;
					} else {
						defaultIcon = mdefaultIcon;
					}
				}
				vh.icon.setScaleType(ScaleType.CENTER);
				// The fallback chosen above is passed along with the path and the target view as
				// the default bitmap.
				imageDownloader.download(mContext, fullpath, vh.icon, defaultIcon);	
			}
			if (vh.date != null) {
				long msDate = file.lastModified();
				// Numeric date with 24-hour time; a file changed at 2:05 pm shows its date in
				// digits followed by 14:05.
				int flags = DateUtils.FORMAT_SHOW_TIME
			              | DateUtils.FORMAT_SHOW_DATE
			              | DateUtils.FORMAT_24HOUR
			              | DateUtils.FORMAT_NUMERIC_DATE;
				String datetime = DateUtils.formatDateTime(mContext, msDate, flags);
				vh.date.setText(datetime);
				vh.date.setVisibility(View.VISIBLE);
			}
			if (vh.size != null) {
				vh.size.setVisibility(View.VISIBLE);
				String filesize = Formatter.formatFileSize(mContext, file.length());
				vh.size.setText(filesize);
			}
		}
		return convertView;
	}
	
	/**
	 * Same as the three-argument form with sort order -1 and false for keeping the selection, the
	 * same arguments reloadCurrentFolder uses.
	 */
	public void setFolder(String path) {	
		setFolder(path, -1, false);
	}
	
	public void setFolder(String path, int sortOrder, boolean bKeepSelection) {		
		if (mFolders != null) {
			mFolders.setFolder(path, sortOrder, bKeepSelection);
			notifyDataSetChanged();
		}
	}
	
	public int getSortBy() {		
		return mFolders != null ? mFolders.getSortBy() : 0;
	}
	
	/**
	 * Unlike setFolder, this does not notify the view; rows change only after a later
	 * notifyDataSetChanged, such as the one in setFolder or reloadCurrentFolder.
	 */
	public void setSortBy(int sortOrder) {
		if (mFolders != null) {
			mFolders.setSortBy(sortOrder);
		}
	}
	
	public void reloadCurrentFolder() {	
		if (mFolders != null) {
			mFolders.setFolder(mFolders.getLastPath(), -1, false);
			notifyDataSetChanged();
		}
	}
	
	public String getCurrentFolder() {	
		return mFolders != null ? mFolders.getLastPath() : null;
	}
	
	/**
	 * Neither selectAll nor setSelect notifies the view, so the selection colours update only when
	 * rows are redrawn.
	 */
	public void selectAll(boolean bSelect) {
		if (mFolders != null) {
			mFolders.selectAll(bSelect);
		}
	}
	
	public void setSelect(int nIdex, boolean bSelect) {
		if (mFolders != null) {
			mFolders.setSelect(nIdex, bSelect);
		}
	}
	
	public boolean isSelect(int nIndex) {
		return (mFolders != null) ? mFolders.isSelect(nIndex) : false;
	}
	
	/**
	 * Returns null only when mFolders is null, and the constructor always sets it.
	 */
	public Set<Integer> getSelection() {
		return (mFolders != null) ? mFolders.getSelection() : null;
	}
	
	/**
	 * Does not notify or re-inflate; existing views keep their layout until they are recreated.
	 */
	public void setViewMode(boolean bIsList) {
		this.mIsList = bIsList;
	}
}
