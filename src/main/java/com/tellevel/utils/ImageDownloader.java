/*
 * Loads thumbnails off the main thread and sets them on image views. download tags the view with
 * its url and puts the default image up at once. A shared two-thread pool then loads a bitmap,
 * from the cloud cache or network or from the local media thumbnails, and posts it to the main
 * looper. There the result is applied only if the view's tag and drawable are still the ones this
 * call left, which is how a recycled row refuses a stale bitmap.
 */
package com.tellevel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.tellevel.dropbox.DropboxManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Sets thumbnails on list rows in the background. With a DropboxManager the url is a cloud
 * thumbnail URL, fetched through the manager and kept in the cache folder
 * (Util.getCacheThumbnailPath); without one it is a local file path, whose media thumbnail is
 * looked up by its MIME type. The default image shows until the thumbnail arrives. The view is
 * tagged with the url it wants, and a result is set only while the view still has that tag and the
 * default image set with it, so a row recycled for another item keeps its own image.
 */
public class ImageDownloader {
	private static final String TAG = ImageDownloader.class.getSimpleName();
	/**
	 * Static, so every downloader shares the same two worker threads and one queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

	private final DropboxManager mCloudManager;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public ImageDownloader() {
		this(null);
	}

	public ImageDownloader(DropboxManager cloudManager) {
		mCloudManager = cloudManager;
	}

	public void download(Context context, final String url, final ImageView imageView, Bitmap defaultBitmap) {
		if (imageView == null) {
			return;
		}
		// Set before the null check, so a null url also replaces any earlier url, and that url's
		// pending result is then ignored.
		imageView.setTag(url);
		if (url == null) {
			imageView.setImageBitmap(defaultBitmap);
			return;
		}

		imageView.setImageBitmap(defaultBitmap);
		// A row rebound without this downloader (a row with no thumbnail) gets another drawable.
		final Drawable placeholder = imageView.getDrawable();
		// The worker keeps only the application context, not the context passed in.
		final Context appContext = context.getApplicationContext();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					if (mCloudManager != null) {
						bitmap = loadCloudThumbnail(appContext, url);
					} else {
						bitmap = loadLocalThumbnail(appContext, url);
					}
				} catch (Exception e) {
					// Any failure is logged and treated as no thumbnail, leaving the default image
					// in place.
					Log.e(TAG, url + ": " + e.getMessage(), e);
				}
				if (bitmap == null) {
					return;
				}
				final Bitmap result = bitmap;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The row may show another item by now.
						if (url.equals(imageView.getTag()) && imageView.getDrawable() == placeholder) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private Bitmap loadCloudThumbnail(Context context, String url) throws IOException {
		String cachePath = Util.getCacheThumbnailPath(context, url);
		File cacheFile = new File(cachePath);
		// A cached file that fails to decode falls through to a new download, which replaces it.
		if (cacheFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cachePath);
			if (bitmap != null) {
				return bitmap;
			}
		}

		HttpResponse response = mCloudManager.getHttpResponse(url);
		if (response == null) {
			return null;
		}
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return null;
		}
		InputStream in = entity.getContent();
		try {
			// The body is read in every case so that the pooled connection is released.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				byte[] buf = new byte[1024];
				// Reads to the end of the stream, discarding the bytes.
				while (in.read(buf) != -1) {
				}
				return null;
			}
			// A file of its own: another downloader may be fetching the same thumbnail.
			File tmpFile = File.createTempFile("thumb", ".tmp", cacheFile.getParentFile());
			OutputStream out = new FileOutputStream(tmpFile);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
			if (!tmpFile.renameTo(cacheFile)) {
				tmpFile.delete();
				return null;
			}
		} finally {
			in.close();
		}
		// Decoded from the cache path rather than from the stream, so the bitmap always comes from
		// the file the cache now holds.
		return BitmapFactory.decodeFile(cachePath);
	}

	private static Bitmap loadLocalThumbnail(Context context, String path) {
		String mimeType = Util.chooseMimeTypeFromFilename(path);
		if (mimeType == null) {
			return null;
		}
		// Only the start of the MIME type is checked; types other than image, video or audio give
		// null and keep the default image.
		if (mimeType.startsWith("image")) {
			return Util.getThumbnailForImage(context, path);
		} else if (mimeType.startsWith("video")) {
			return Util.getThumbnailForVideo(context, path);
		} else if (mimeType.startsWith("audio")) {
			return Util.getThumbnailForAudio(context, path);
		}
		return null;
	}
}
