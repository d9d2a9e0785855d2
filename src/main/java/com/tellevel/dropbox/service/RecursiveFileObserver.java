/*
 * Builds a recursive watch out of one FileObserver per folder. startWatching starts a
 * HandlerThread and walks each root with watchTree. Every folder observer also hears CREATE and
 * MOVED_TO, so a new subfolder is walked in from the observer's own callback. Events inside the
 * caller's mask are posted to the handler, which calls the abstract onEvent. The list and the flag
 * are only touched under the object's lock.
 */
package com.tellevel.dropbox.service;

import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Watches each root folder and every folder below it with one FileObserver per folder, and hands
 * onEvent the event with the full path of the file it names. A folder created or moved in later is
 * watched from then on. onEvent runs on one background thread of its own, with a Looper (the
 * receiver may do network work and show toasts there), one event after another.
 */
public abstract class RecursiveFileObserver
{
	private final ArrayList<String> mRoots;
	private final int mMask;
	private final ArrayList<SingleFileObserver> mObservers = new ArrayList<SingleFileObserver>();
	private boolean mWatching = false;
	private HandlerThread mThread;
	private Handler mHandler;

	public RecursiveFileObserver(ArrayList<String> roots, int mask)
	{
		// Copied, so later changes to the caller's list do not alter the roots.
		mRoots = new ArrayList<String>(roots);
		mMask = mask;
	}

	/**
	 * @param event the FileObserver event, as the folder's observer got it
	 * @param path the full path of the file or folder the event is about
	 */
	public abstract void onEvent(int event, String path);

	public synchronized void startWatching()
	{
		if (mWatching) {
			return;
		}
		mWatching = true;
		mThread = new HandlerThread("RecursiveFileObserver");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		for (String root : mRoots) {
			watchTree(root);
		}
	}

	public synchronized void stopWatching()
	{
		// Cleared first, so watchTree and post, both waiting on this lock, add no observers and
		// post nothing once shutdown is under way.
		mWatching = false;
		for (SingleFileObserver observer : mObservers) {
			observer.stopWatching();
		}
		mObservers.clear();
		if (mThread != null) {
			mThread.quit();
			mThread = null;
		}
	}

	/** Starts an observer on the folder and on each folder below it (not through links). */
	private synchronized void watchTree(String top)
	{
		if (!mWatching) {
			return;
		}
		Stack<String> stack = new Stack<String>();
		stack.push(top);
		while (!stack.empty()) {
			String parent = stack.pop();
			// A folder reached twice gets only one observer.
			if (isWatched(parent)) {
				continue;
			}
			// CREATE and MOVED_TO are added even when the caller's mask lacks them, because
			// subfolders must be followed. SingleFileObserver forwards only the bits in mMask.
			SingleFileObserver observer = new SingleFileObserver(parent, mMask | FileObserver.CREATE | FileObserver.MOVED_TO);
			observer.startWatching();
			mObservers.add(observer);

			File[] files = new File(parent).listFiles();
			// listFiles gives null for a folder that cannot be read or has gone; it stays watched
			// but is not descended.
			if (files == null) {
				continue;
			}
			for (File file : files) {
				String name = file.getName();
				if (file.isDirectory() && !name.equals(".") && !name.equals("..")) {
					stack.push(file.getPath());
				}
			}
		}
	}

	private synchronized void post(Runnable r)
	{
		if (mWatching) {
			mHandler.post(r);
		}
	}

	private boolean isWatched(String path)
	{
		for (SingleFileObserver observer : mObservers) {
			if (observer.mPath.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private class SingleFileObserver extends FileObserver
	{
		final String mPath;

		SingleFileObserver(String path, int mask)
		{
			super(path, mask);
			mPath = path;
		}

		@Override
		public void onEvent(final int event, String name)
		{
			// A null name means the event concerns the watched folder itself.
			final String fullPath = (name == null) ? mPath : mPath + "/" + name;
			// Strips flag bits outside ALL_EVENTS, so the kind can be compared directly.
			int kind = event & FileObserver.ALL_EVENTS;
			if ((kind == FileObserver.CREATE || kind == FileObserver.MOVED_TO) && new File(fullPath).isDirectory()) {
				watchTree(fullPath);
			}
			if ((kind & mMask) != 0) {
				post(new Runnable() {
					public void run() {
						RecursiveFileObserver.this.onEvent(event, fullPath);
					}
				});
			}
		}
	}
}
