/*
 * Collects storage folders once, in the constructor: external storage first, then mount points
 * from /proc/mounts whose filesystem type is one of STORAGE_TYPES and whose path does not name an
 * app container. Each candidate passes through add, which keeps it only if it is a readable folder
 * not already listed under the same canonical path. Afterwards the list never changes and is read
 * by index.
 */
package com.tellevel.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The storage mount points of the device, read once when made: external storage always first,
 * then each other readable vfat, exfat, fuse or sdcardfs mount point listed in /proc/mounts (a
 * removable card, for example).
 */
public class MountInfoManager {
	private static final String TAG = MountInfoManager.class.getSimpleName();
	private static final String[] STORAGE_TYPES = { "vfat", "exfat", "fuse", "sdcardfs" };

	private ArrayList<String> mMountPoints = new ArrayList<String>();

	public MountInfoManager() {
		// Added directly, without the checks in add, so index 0 is external storage even when it
		// is not readable.
		mMountPoints.add(Environment.getExternalStorageDirectory().getAbsolutePath());

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// device mountpoint type options dump pass
				String[] fields = line.split(" ");
				// Lines with fewer than three fields are skipped along with other filesystem
				// types.
				if (fields.length < 3 || !isStorageType(fields[2])) {
					continue;
				}
				// Spaces in the mount point are written as \040.
				String mountPoint = fields[1].replace("\\040", " ");
				// Secure containers of app packages are not storage.
				if (mountPoint.contains("/asec") || mountPoint.contains("/obb") || mountPoint.contains("/secure")) {
					continue;
				}
				add(new File(mountPoint));
			}
		} catch (IOException e) {
			Log.d(TAG, e.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static boolean isStorageType(String type) {
		for (String t : STORAGE_TYPES) {
			if (t.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps a folder that exists and can be read, once.
	 */
	private void add(File folder) {
		if (folder == null || !folder.isDirectory() || !folder.canRead()) {
			return;
		}
		String path = folder.getAbsolutePath();
		try {
			// Canonical paths catch the same folder reached through a link, such as a mount point
			// that resolves to external storage.
			String canonical = folder.getCanonicalPath();
			for (String known : mMountPoints) {
				if (new File(known).getCanonicalPath().equals(canonical)) {
					return;
				}
			}
		} catch (IOException e) {
			// When canonical paths cannot be had, duplicates are caught only by equal absolute
			// paths.
			if (mMountPoints.contains(path)) {
				return;
			}
		}
		mMountPoints.add(path);
	}

	public int size() {
		return mMountPoints.size();
	}

	/**
	 * An index outside 0 to size() - 1 throws, as ArrayList.get does.
	 */
	public String getMountPointAt(int index) {
		return mMountPoints.get(index);
	}
}
