/*
 * Fetches one cloud image and shows it full screen. onCreate builds a black frame with an
 * ImageView and a centered spinner in code, then starts LoadTask with the screen's longer side.
 * The task checks the session, downloads into a cache subfolder and decodes with decodeScaled.
 * onDestroy cancels the task, which then skips the decode and never reaches onPostExecute.
 */
package com.tellevel.dropboxbrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.DropboxReurn;
import com.tellevel.utils.Util;

import java.io.File;

/**
 * Shows one cloud photo. Extras: "imageid", the photo's cloud path, and "folderid", the folder it
 * was opened from. The photo is downloaded into the cache folder and shown scaled to the screen;
 * a failure shows a toast and closes the screen.
 */
public class ViewImage extends Activity {
	private static final String CACHE_FOLDER = "viewimage";

	private ImageView mImageView;
	private ProgressBar mLoading;
	private LoadTask mLoadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundColor(Color.BLACK);
		mImageView = new ImageView(this);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		frame.addView(mImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mLoading = new ProgressBar(this);
		mLoading.setIndeterminate(true);
		frame.addView(mLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(frame);

		String imageId = getIntent().getStringExtra("imageid");
		// Without a path there is nothing to load, so the screen closes before any task starts.
		if (imageId == null) {
			finish();
			return;
		}
		setTitle(new File(imageId).getName());

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The longer side bounds both dimensions, so the bitmap still fits after a rotation.
		mLoadTask = new LoadTask(imageId, Math.max(dm.widthPixels, dm.heightPixels));
		mLoadTask.execute();
	}

	@Override
	protected void onDestroy() {
		if (mLoadTask != null) {
			mLoadTask.cancel(false);
		}
		super.onDestroy();
	}

	/**
	 * Decodes with a power-of-two sample size so the longer side is not far above maxSide.
	 */
	static Bitmap decodeScaled(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int side = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		// Doubles while a further halving still leaves the side at or above maxSide. For side 4000
		// and maxSide 1080: 4000/2 = 2000 passes, so sample becomes 2; 4000/4 = 1000 fails, so the
		// decode is 2000 wide. A maxSide of 0 or less, or an unreadable file whose size is -1,
		// keeps the sample at 1.
		while (maxSide > 0 && side / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		// Returns null for a file that cannot be decoded, and the caller treats that as a failed
		// download.
		return BitmapFactory.decodeFile(path, options);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mImageId;
		private final int mMaxSide;
		// A manager of its own: the tokens come from the stored login, and its cancel flag is not
		// shared with running transfers.
		private final DropboxManager mCloudManager = new DropboxManager();

		LoadTask(String imageId, int maxSide) {
			mImageId = imageId;
			mMaxSide = maxSide;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (!mCloudManager.isSessionValid(ViewImage.this) && !mCloudManager.refreshToken(ViewImage.this)) {
				return null;
			}
			File folder = new File(getCacheDir(), CACHE_FOLDER);
			String name = new File(mImageId).getName();
			DropboxReurn ret = mCloudManager.downFromCloud(ViewImage.this, mImageId, name, 0L,
					folder.getAbsolutePath(), true, null);
			// Only return code 1 counts as a finished download; a cancel during the download also
			// skips the decode.
			if (ret.getReturnCode() != 1 || isCancelled()) {
				return null;
			}
			return decodeScaled(ret.getLocalPath(), mMaxSide);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			mLoading.setVisibility(ProgressBar.GONE);
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			} else {
				// A failed session, download or decode all end up here.
				Util.showToastShort(ViewImage.this, getString(R.string.msg_fail_download));
				finish();
			}
		}
	}
}
