/*
 * Keeps the sorted file listing of one folder and a set of selected row positions over it.
 * setFolder resolves a path to a listable folder, sorts its entries with IgnoreCaseComparator and,
 * when asked, moves the old selection onto the new positions by matching absolute paths; setSortBy
 * sorts again in place. The selection holds positions, not files, so every change to the order of
 * mFiles must also rebuild or clear it, and all accessors take positions into the current listing.
 */
package com.tellevel.utils;

import android.os.Environment;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The listing of one local folder for FileListAdapter: folders before files, in one of the six
 * orders of R.array.sort_titles, with a selection kept by row position.
 */
public class FolderBrowser {
	private Locale mLocale;
	private String mLastPath;
	/**
	 * Read by IgnoreCaseComparator; 0, like any value it does not name, sorts by name ascending.
	 */
	private int mSortBy = 0;
	private ArrayList<File> mFiles = new ArrayList<File>();
	/**
	 * Selected row positions, ascending.
	 */
	private TreeSet<Integer> mSelection = new TreeSet<Integer>();

	public FolderBrowser(Locale locale) {
		mLocale = locale;
	}

	/**
	 * Lists path. A path that cannot be listed (gone, not a folder, not readable) gives way to its
	 * nearest listable parent, and a null path or one with no listable parent to the root of
	 * external storage. A negative sortOrder keeps the current order. With bKeepSelection the
	 * files that were selected stay selected at their new positions; otherwise the selection is
	 * dropped.
	 */
	public void setFolder(String path, int sortOrder, boolean bKeepSelection) {
		if (sortOrder >= 0) {
			mSortBy = sortOrder;
		}

		// Paths are taken from the old listing before mFiles is replaced; after the swap the same
		// positions would point at the new folder's rows.
		HashSet<String> keep = new HashSet<String>();
		if (bKeepSelection) {
			for (Integer index : mSelection) {
				File file = getFile(index);
				if (file != null) {
					keep.add(file.getAbsolutePath());
				}
			}
		}

		File folder = null;
		File[] files = null;
		if (path != null) {
			folder = new File(path).getAbsoluteFile();
			files = folder.listFiles();
			// Climbs one parent at a time, because listFiles gives null for a path that is
			// missing, not a folder or unreadable. Example: /a/b/gone lists /a/b if that can be
			// listed, else /a, and so on up to the root.
			while (files == null && folder.getParentFile() != null) {
				folder = folder.getParentFile();
				files = folder.listFiles();
			}
		}
		if (files == null) {
			folder = Environment.getExternalStorageDirectory().getAbsoluteFile();
			files = folder.listFiles();
			if (files == null) {
				// Even external storage that cannot be listed ends in an empty listing, so mFiles
				// and mLastPath are always set after this call.
				files = new File[0];
			}
		}

		mLastPath = folder.getAbsolutePath();
		mFiles.clear();
		Collections.addAll(mFiles, files);
		Collections.sort(mFiles, new IgnoreCaseComparator(mSortBy));

		// Cleared in every case; with bKeepSelection false, keep is empty and nothing is added
		// back. A kept file that is not in the new listing simply drops out.
		mSelection.clear();
		if (!keep.isEmpty()) {
			for (int i = 0; i < mFiles.size(); i++) {
				if (keep.contains(mFiles.get(i).getAbsolutePath())) {
					mSelection.add(i);
				}
			}
		}
	}

	/**
	 * The folder actually listed by the last setFolder, or null before the first one.
	 */
	public String getLastPath() {
		return mLastPath;
	}

	public int getCount() {
		return mFiles.size();
	}

	/**
	 * Returns null for a position outside the listing.
	 */
	public File getFile(int position) {
		return position >= 0 && position < mFiles.size() ? mFiles.get(position) : null;
	}

	public boolean isSelect(int position) {
		return mSelection.contains(position);
	}

	/**
	 * Out-of-range positions are ignored when selecting, so this method only adds valid rows;
	 * removing an absent position does nothing.
	 */
	public void setSelect(int position, boolean bSelect) {
		if (bSelect) {
			if (position >= 0 && position < mFiles.size()) {
				mSelection.add(position);
			}
		} else {
			mSelection.remove(position);
		}
	}

	public void selectAll(boolean bSelect) {
		mSelection.clear();
		if (bSelect) {
			for (int i = 0; i < mFiles.size(); i++) {
				mSelection.add(i);
			}
		}
	}

	/**
	 * The live set of selected positions.
	 */
	public Set<Integer> getSelection() {
		// Callers that change it change the browser's selection directly, and no range check
		// applies to what they add.
		return mSelection;
	}

	public int getSortBy() {
		return mSortBy;
	}

	/**
	 * A negative value keeps the current order. The listing is sorted again and, as positions now
	 * point at other files, the selection is dropped.
	 */
	public void setSortBy(int sortOrder) {
		if (sortOrder >= 0) {
			mSortBy = sortOrder;
		}
		Collections.sort(mFiles, new IgnoreCaseComparator(mSortBy));
		mSelection.clear();
	}

	/**
	 * Folders first; then 1 name descending, 2 date oldest first, 3 date newest first, 4 size
	 * smallest first, 5 size largest first, any other value name ascending. Names compare lower-
	 * cased with the Collator of the browser's locale.
	 */
	private class IgnoreCaseComparator implements Comparator<File> {
		private int mSort;
		private Collator mCollator;

		IgnoreCaseComparator(int nSort) {
			mSort = nSort;
			// A null locale falls back to the Collator of the default locale.
			mCollator = mLocale != null ? Collator.getInstance(mLocale) : Collator.getInstance();
		}

		@Override
		public int compare(File object1, File object2) {
			boolean dir1 = object1.isDirectory();
			boolean dir2 = object2.isDirectory();
			// Folders sort before files whatever the order, so each order applies among folders
			// and among files separately.
			if (dir1 && !dir2) {
				return -1;
			} else if (!dir1 && dir2) {
				return 1;
			}

			switch (mSort) {
			case 1:
				// The arguments are swapped against the default case to reverse the name order.
				return mCollator.compare(object2.getName().toLowerCase(), object1.getName().toLowerCase());
			case 2:
				return compareLong(object1.lastModified(), object2.lastModified());
			case 3:
				return compareLong(object2.lastModified(), object1.lastModified());
			case 4:
				return compareLong(object1.length(), object2.length());
			case 5:
				return compareLong(object2.length(), object1.length());
			default:
				return mCollator.compare(object1.getName().toLowerCase(), object2.getName().toLowerCase());
			}
		}

		private int compareLong(long a, long b) {
			// Compares instead of subtracting, since casting a long difference to int could flip
			// its sign.
			return a < b ? -1 : (a > b ? 1 : 0);
		}
	}
}
