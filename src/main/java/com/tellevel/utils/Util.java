/*
 * Static helpers for the browser app, grouped around a few jobs. One group finds thumbnails for
 * local media by looking up the file's row in the media store (external first, then internal) and
 * scaling or cropping bitmaps. Another starts, stops and binds the download, upload and monitor
 * services, and records queue rows in download and upload tables through a content provider keyed
 * by a token row. The rest are network and preference checks and intent launchers. Shared state:
 * sConnectionMap links bindToService/bindToUploadService to unbindFromService, and
 * sBitmapOptionsCache is reused by every getArtworkQuick call.
 */
package com.tellevel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.tellevel.dropbox.DropboxItemInfo;
import com.tellevel.dropbox.DropboxManager;
import com.tellevel.dropbox.provider.ProviderConstants;
import com.tellevel.dropbox.service.DownloadService;
import com.tellevel.dropbox.service.MonitorService;
import com.tellevel.dropbox.service.UploadService;
import com.tellevel.dropboxbrowser.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class Util {

	private static final String TAG = "Util";

	/**
	 * Item kind codes; media kinds sit at 100, 200 and 300, apart from the document kinds 0 to 7.
	 * getFileTypeName has no case for FILE_TYPE_VIRTUAL, FILE_TYPE_PDF or FILE_TYPE_TXT, so those
	 * codes get an empty label there.
	 */
	public static final int FILE_TYPE_VIRTUAL = -1;
	public static final int FILE_TYPE_FOLDER = 0;
	public static final int FILE_TYPE_FILE = 1;
	public static final int FILE_TYPE_WORD = 2;
	public static final int FILE_TYPE_ONENOTE = 3;
	public static final int FILE_TYPE_PPT = 4;
	public static final int FILE_TYPE_EXCEL = 5;
	public static final int FILE_TYPE_PDF = 6;
	public static final int FILE_TYPE_TXT = 7;

	public static final int FILE_TYPE_PHOTO = 100;

	public static final int FILE_TYPE_VIDEO = 200;

	public static final int FILE_TYPE_AUDIO = 300;
	
	/**
	 * Edge length in pixels used for both width and height when getThumbnailForAudio asks
	 * getArtworkQuick for album art.
	 */
	public static final int THUMBNAIL_SIZE = 64;
	
	/**
	 * Preference keys meant for setLastErrorCode and getLastErrorCode; each key holds a single int
	 * that later writes replace.
	 */
	public static final String KEY_DOWNLOAD_LAST_ERRORCODE = "DOWNLOAD_LAST_ERRORCODE";
	public static final String KEY_UPLOAD_LAST_ERRORCODE = "UPLOAD_LAST_ERRORCODE";
	
	/**
	 * Finds the video row whose DATA column equals fullpath, trying external storage before
	 * internal, and returns its MICRO_KIND thumbnail, or null when neither store has the path.
	 * Unlike the image and audio variants, exceptions from the queries are not caught here.
	 */
	public static Bitmap getThumbnailForVideo(final Context context, final String fullpath)
	{
		Bitmap result = null;
		
		// -1 means no row found yet; each later step runs only while the id is still negative, so
		// the internal store is queried only when the external one had no match.
		long checkVideoID = -1;

		Cursor cursor = null;
		// Descending id order makes moveToFirst pick the newest row when several rows share the
		// same path.
		String orderMedia = MediaStore.Video.Media._ID + " DESC";
		if (checkVideoID < 0) {
			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media._ID },
					MediaStore.Video.Media.DATA + " = ? ",
					new String[] { fullpath },
					orderMedia);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					checkVideoID = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
				}
				cursor.close();
			}
		}
		
		if (checkVideoID < 0) {
			cursor = context.getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media._ID },
					MediaStore.Video.Media.DATA + " = ? ",
					new String[] { fullpath },
					orderMedia);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					checkVideoID = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
				}
				cursor.close();
			}
		}

		// Zero is a valid id, so only a negative value counts as not found.
		if (checkVideoID >= 0) {
			ContentResolver crThumb = context.getContentResolver();
			BitmapFactory.Options options = null;
			result = MediaStore.Video.Thumbnails.getThumbnail(crThumb, checkVideoID, MediaStore.Video.Thumbnails.MICRO_KIND, options);
		}
		
		return result;
		
	}
	
	/**
	 * Same two-store lookup as for video but with no sort order, so which duplicate row wins is up
	 * to the provider. Any exception is logged and null returned.
	 */
	public static Bitmap getThumbnailForImage(final Context context, final String fullpath)
	{
		Bitmap result = null;
		long checkImageID = -1;
		
		try {
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + " = ? ", new String[] { fullpath }, null);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					checkImageID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				}
				cursor.close();
			}
			
			if (checkImageID < 0) {
				cursor = context.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + " = ? ", new String[] { fullpath }, null);
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						checkImageID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					}
					cursor.close();
				}	
			}
			
			if (checkImageID >= 0) {
				result = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), checkImageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return result;
		
	}
	
	/**
	 * One options object shared by all getArtworkQuick calls; its inJustDecodeBounds and
	 * inSampleSize fields are rewritten on every call and stay set afterwards.
	 */
	private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	
	/**
	 * Base URI for album art; getArtworkQuick appends the album id as the last path segment.
	 */
	private final static Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");
	
	
	/**
	 * Looks up the audio row and its ALBUM_ID for fullpath, external store first, then loads that
	 * album's art as a THUMBNAIL_SIZE square. Exceptions are logged and yield null.
	 */
	public static Bitmap getThumbnailForAudio(final Context context, final String fullpath)
	{
		Bitmap result = null;
		long checkAudioId = -1;
		long checkAlbumId = -1;
		
		try {
			Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media.DATA + " = ? ", new String[] { fullpath }, null);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					checkAudioId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
					checkAlbumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				}
				cursor.close();
			}
			
			// The internal fallback is decided by the audio id, while the art load below is
			// decided only by the album id.
			if (checkAudioId < 0) {
				cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media.DATA + " = ? ", new String[] { fullpath }, null);
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						checkAudioId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
						checkAlbumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
					}
					cursor.close();
				}	
			}
			
			if (checkAlbumId >= 0) {
				result = getArtworkQuick(context, checkAlbumId, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return result;
		
	}
	
	/**
	 * Get album art for specified album. This method will not try to
	 * fall back to getting artwork directly from the file, nor will
	 * it attempt to repair the database.
	 */
	public static Bitmap getArtworkQuick(Context context, long album_id, int w, int h) {
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			
			try {
				// When the album has no art file this throws FileNotFoundException, which is
				// caught below so the method returns null.
				fd = res.openFileDescriptor(uri, "r");
				if (fd == null) {
					return null;
				}

				// Compute the closest power-of-two scale factor
				// and pass that to sBitmapOptionsCache.inSampleSize, which will
				// result in faster decoding and better quality
				sBitmapOptionsCache.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, this first pass fills only outWidth and outHeight
				// and allocates no pixels; the loop below needs those sizes.
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);
				int nextWidth = sBitmapOptionsCache.outWidth >> 1;
				int nextHeight = sBitmapOptionsCache.outHeight >> 1;
				
				int scale = 1;
				// Doubles the sample factor while halving once more still leaves both sides above
				// the target. Example: 600x600 art, w = h = 64: 300 gives 2, 150 gives 4, 75 gives
				// 8, then 37 stops it, so scale 8 decodes about 75x75.
				while (nextWidth > w && nextHeight > h) {
					scale <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}
				
				sBitmapOptionsCache.inSampleSize = scale;
				// The second pass decodes real pixels at the chosen sample size; outWidth and
				// outHeight now hold the decoded size.
				sBitmapOptionsCache.inJustDecodeBounds = false;
				
				Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);
				
				if (b != null) {
					// finally rescale to exactly the size we need
					if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
						// Reached whenever the subsampled size differs from the target (75x75 vs
						// 64x64 in the example); scaling straight to w by h stretches art whose
						// aspect differs from w:h.
						Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
						// Bitmap.createScaledBitmap() can return the same
						// bitmap
						if (tmp != b)
							b.recycle();
						b = tmp;
					}
				}
				
				return b;

			} catch (FileNotFoundException e) {
				// Both handled failures only log and fall through to return null; the finally
				// block closes the descriptor on every path, including the early return.
				Log.d(TAG, "FileNotFoundException album_id: " + album_id);
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError album_id: " + album_id);
			} finally {
				try {
					if (fd != null)
						fd.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}
	
	/**
	 * Transform source Bitmap to targeted width and height.
	 */
	public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {

	    // Positive deltas mean the source is larger than the target in that dimension; negative
	    // means smaller.
	    int deltaX = source.getWidth() - targetWidth;
	    int deltaY = source.getHeight() - targetHeight;
	    
	    Bitmap b2 = null;
	    
	    // This branch runs only when enlarging is disallowed and the source is smaller on at least
	    // one side; the scaler argument is ignored here.
	    if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
	        /**
	         * In this case the bitmap is smaller, at least in one dimension,
	         * than the target. Transform it by placing as much of the image
	         * as possible into the target and leaving the top/bottom or
	         * left/right (or both(!)) margins for alignment.
	         */
	        b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
	    	Canvas c = new Canvas(b2);

	        // Example: source 40x100, target 64x64 gives deltaX -24 and deltaY 36, so src is
	        // (0,18)-(40,82), dstX is 12 and dstY is 0. The 40x64 middle slice is drawn unscaled,
	        // centred horizontally, and the rest of the new ARGB_8888 bitmap stays transparent.
	        int deltaXHalf = Math.max(0, deltaX / 2);
	        int deltaYHalf = Math.max(0, deltaY / 2);
	        Rect src = new Rect(
	                deltaXHalf,
	                deltaYHalf,
	                deltaXHalf + Math.min(targetWidth, source.getWidth()),
	                deltaYHalf + Math.min(targetHeight, source.getHeight()));
	        int dstX = (targetWidth  - src.width())  / 2;
	        int dstY = (targetHeight - src.height()) / 2;
	        Rect dst = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
	        c.drawBitmap(source, src, dst, null);
	    } else {
	        /**
	         * The bitmap is scaled to match either the width or the height
	         * of the target, then the center part is cropped out.
	         */
	        Bitmap b1;

	        float sourceWidth = source.getWidth();
	        float sourceHeight = source.getHeight();
	        float sourceAspect = sourceWidth / sourceHeight;
	        float targetAspect = targetWidth / (float)targetHeight;

	        // A smaller target aspect means the source is relatively wider, so matching the height
	        // leaves extra width to crop. Example: source 200x100, target 64x64: scale 0.64 gives
	        // 128x64, then a crop from x = 32.
	        if (targetAspect < sourceAspect) {
	            // Match the height
	            float scale = (float)targetHeight / sourceHeight;
	            // Scale factors from 0.9 up to 1.0 skip resampling and the slightly larger source
	            // is cropped as is. The caller's Matrix is overwritten by setScale, so its earlier
	            // contents never matter.
	            if ((scale < 0.9F) || (scale > 1.0F)) {
	                scaler.setScale(scale, scale);
	            } else {
	                scaler = null;
	            }
	        } else {
	            // Match the width
	            float scale = (float)targetWidth / sourceWidth;
	            if ((scale < 0.9F) ||
	                (scale > 1.0F)) {
	                scaler.setScale(scale, scale);
	            } else {
	                scaler = null;
	            }
	        }

	        if (scaler != null) {
	            b1 = Bitmap.createBitmap(source, 0, 0,
	                    source.getWidth(), source.getHeight(), scaler, true);
	        } else {
	            b1 = source;
	        }

	        // Offsets that centre the target-sized crop inside b1; max(0) keeps them non-negative.
	        int dx1 = Math.max(0, b1.getWidth() - targetWidth);
	        int dy1 = Math.max(0, b1.getHeight() - targetHeight);

	        b2 = Bitmap.createBitmap(
	                b1,
	                dx1 / 2,
	                dy1 / 2,
	                targetWidth,
	                targetHeight);
	        
	        // Only an intermediate bitmap made here is recycled; the source stays the caller's to
	        // manage.
	        if (b1 != source) {
	            b1.recycle();
	        }
	    }
	    
	    return b2;
	}
	
	/**
	 * Creates a thumbnail of the given size from the source bitmap and
	 * recycles the source.
	 *
	 * @param source
	 * @param width
	 * @param height
	 * @return A Bitmap instance, or null if source is null.
	 */
	public static Bitmap extractMiniThumb(Bitmap source, int width, int height) {
	    return extractMiniThumb(source, width, height, true);
	}
	
	/**
	 * Fits source into width by height through transform and, when recycle is true, recycles the
	 * source; null source gives null.
	 */
	public static Bitmap extractMiniThumb(Bitmap source, int width, int height, boolean recycle) {
	    if (source == null) {
	        return null;
	    }

	    
	    float scale;
	    if (source.getWidth() < source.getHeight()) {
	        scale = width / (float) source.getWidth();
	    } else {
	        scale = height / (float) source.getHeight();
	    }
	    Matrix matrix = new Matrix();
	    matrix.setScale(scale, scale);
	    // scaleUp is false, so a source smaller than width by height on either side is centred
	    // unscaled on a transparent canvas instead of enlarged.
	    Bitmap miniThumbnail = transform(matrix, source, width, height, false);

	    // The source is recycled only when transform returned a different bitmap, so the result is
	    // never recycled here.
	    if (recycle && miniThumbnail != source) {
	        source.recycle();
	    }
	    return miniThumbnail;
	}
	
	/**
	 * Makes a 96x96 thumbnail and returns it as JPEG bytes at quality 75, or null for a null
	 * source. The two-argument extractMiniThumb recycles source, so callers must not use it
	 * afterwards.
	 */
	public static byte[] miniThumbData(Bitmap source) {
		
		byte[] bytes = null;
		if (source != null) {
			Bitmap miniThumbnail = extractMiniThumb(source, 96, 96);
			ByteArrayOutputStream miniOutStream = new ByteArrayOutputStream();
			miniThumbnail.compress(Bitmap.CompressFormat.JPEG, 75, miniOutStream);
			miniThumbnail.recycle();
			
			try {
				// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
				// written JPEG data.
				miniOutStream.close();
				bytes = miniOutStream.toByteArray();
			} catch (IOException ex) {
				Log.e(TAG, "got exception ex " + ex);
			}
		}
    	
    	return bytes;
		
	}

	/**
	 * Reads a video's stored mini thumbnail for fullpath from the external video table and decodes
	 * it; every failure, including exceptions, ends in null.
	 */
	public static Bitmap miniThumbBitmap(Context context, String fullpath) {
		
		if (fullpath != null) {
			Uri baseUri = Uri.parse("content://media/external/video/media");
			String[] columns = new String[] { BaseColumns._ID, MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC };
			String where;
			String[] wherearg;
			
			// Paths outside /mnt also match the /mnt-prefixed form, e.g. "/sdcard/a.mp4" matches
			// rows storing "/sdcard/a.mp4" or "/mnt/sdcard/a.mp4".
			if (fullpath.startsWith("/mnt")) {
				where = MediaStore.Video.VideoColumns.DATA + " = ?";
				wherearg = new String[] { fullpath };	
			} else {
				where = MediaStore.Video.VideoColumns.DATA + " = ? " + " OR " + MediaStore.Video.VideoColumns.DATA + " = ?";
				wherearg = new String[] { fullpath, "/mnt" + fullpath };
			}
			
			// Descending id order picks the newest matching row when both path forms or duplicates
			// exist.
			String orderby = BaseColumns._ID + " DESC";
			Cursor cur = null;
			
			try {
				cur = context.getContentResolver().query(baseUri, columns, where, wherearg, orderby);
				
				if ((cur != null) && (cur.moveToFirst() == true)) {
					int dataindex = cur.getColumnIndex(BaseColumns._ID);
					long id = cur.getInt(dataindex);
					
					dataindex = cur.getColumnIndex(MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC);
					long dbMagic = cur.getLong(dataindex);
					
					// The row id and the MINI_THUMB_MAGIC value are handed to getMiniThumbFromFile
					// along with a BYTES_PER_MINTHUMB buffer; its return value replaces the
					// buffer, and null means no data.
					MiniThumbFile miniThumbFile = new MiniThumbFile(baseUri);
					byte[] miniThumbData = new byte[MiniThumbFile.BYTES_PER_MINTHUMB];
					miniThumbData = miniThumbFile.getMiniThumbFromFile(id, miniThumbData, dbMagic);
					
					if (miniThumbData != null) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(miniThumbData, 0, miniThumbData.length);
						if (bitmap != null) {
							return bitmap;
						} else {
			                Log.v(TAG, "couldn't decode byte array, length was " + miniThumbData.length);
			            }
					}
				}
			} catch (Exception ex) {
					ex.printStackTrace();
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		
		return null;
	}	
	
	/**
	 * Builds and shows a dialog with no buttons set, so the context must be able to host a dialog
	 * window.
	 */
	public static void showAlert(final Context context, final String title, final String text)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
    	
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(text);
		alertBuilder.create().show();
	}
	
	
	/**
	 * Takes the text after the last dot, lowercased, so "Movie.MKV" gives "video/x-matroska" via
	 * the special case. "a.pdf" is resolved by MimeTypeMap, and null or a name with no dot returns
	 * null.
	 */
	public static String chooseMimeTypeFromFilename(String filename) {
        String mimetype = null;
        
        if (filename != null) {
	        int lastDot = filename.lastIndexOf('.');
	        if (lastDot >= 0) {
	            String extension = filename.substring(lastDot + 1).toLowerCase();
	            if (extension.contentEquals("mkv")) {
	            	mimetype = "video/x-matroska";
	            } else {
	            	mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	            }
	        }
        }
        
        return mimetype;
    }
	
	public static void showToastLong(Context context, String msg) {
		
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	

	public static void showToastShort(Context context, String msg) {
		
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Scales by the display density, e.g. 10 dip on a density of 2.0 gives 20 pixels.
	 */
	public static float convertDipToPixel(Context context, float dip)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context
				.getResources().getDisplayMetrics());
	}
	
	/**
	 * Targets DownloadService by explicit package name and class name; each call delivers another
	 * start request to the service.
	 */
	public static void startDownloadService(Context context) {
		
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("com.tellevel.dropboxbrowser", DownloadService.class.getName());
		context.startService(serviceIntent);
		
	}
	
	/**
	 * One stopService call ends the started state however many start requests came before.
	 */
	public static void stopDownloadService(Context context) {
		Intent serviceIntent = new Intent(context, DownloadService.class);
		context.stopService(serviceIntent);
	}
	
	public static void startUploadService(Context context) {

		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("com.tellevel.dropboxbrowser", UploadService.class.getName());
		context.startService(serviceIntent);			
	}
	
	public static void stopUploadService(Context context) {
		Intent serviceIntent = new Intent(context, UploadService.class);
		context.stopService(serviceIntent);
	}
	
	public static void startMonitorService(Context context) {
		
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("com.tellevel.dropboxbrowser", MonitorService.class.getName());
		context.startService(serviceIntent);			
	}
	
	public static void stopMonitorService(Context context) {
		Intent serviceIntent = new Intent(context, MonitorService.class);
		context.stopService(serviceIntent);
	}
	
	/**
	 * Maps each bind's fresh ContextWrapper to its ServiceConnection. ContextWrapper uses identity
	 * equality, so two binds from one Activity get separate entries. unbindFromService removes the
	 * entry.
	 */
	private static HashMap<Context, ServiceConnection> sConnectionMap = new HashMap<Context, ServiceConnection>();

	/**
	 * Handle returned by a successful bind and passed back to unbindFromService; its constructor
	 * and field are package-private, so code outside this package cannot forge one.
	 */
	public static class ServiceToken {
		ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}
	
	public static ServiceToken bindToService(Activity context) {
		return bindToService(context, null);
	}
	
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		
		ContextWrapper cw = new ContextWrapper(context);
		ServiceToken token = null;
		// Flags 0 omit BIND_AUTO_CREATE, so binding does not create the service; the callback
		// fires only once the service is running, for example after startDownloadService. A failed
		// bind leaves the map untouched and returns null.
		if (cw.bindService((new Intent()).setClass(cw, DownloadService.class), callback, 0)) {
			sConnectionMap.put(cw, callback);
			token = new ServiceToken(cw);
		}

		return token;
	}
	
	public static ServiceToken bindToUploadService(Context context, ServiceConnection callback) {
		
		ContextWrapper cw = new ContextWrapper(context);
		ServiceToken token = null;
		// Same flow as bindToService but for UploadService; the token goes into the same map, so
		// unbindFromService handles both.
		if (cw.bindService((new Intent()).setClass(cw, UploadService.class), callback, 0)) {
			sConnectionMap.put(cw, callback);
			token = new ServiceToken(cw);
		}

		return token;
	}
	
	/**
	 * A null token, or one already unbound (its entry was removed by the first call), is logged
	 * and ignored, so repeated unbinds never reach unbindService twice.
	 */
	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			Log.e(TAG, "Trying to unbind with null token");
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		ServiceConnection sb = sConnectionMap.remove(cw);
		if (sb == null) {
			Log.e(TAG, "Trying to unbind for unknown Context");
			return;
		}
		cw.unbindService(sb);
	}
	
	
	/**
	 * Returns the token-table row id whose access and refresh tokens match the manager's,
	 * inserting a row if none matches. Any id of 0 or less counts as missing. The inserted id is
	 * parsed from the returned URI, e.g. ".../7" gives 7, and the result stays 0 if insert returns
	 * null.
	 */
	public static int getTokenIndex(Context context, DropboxManager cloudManager) {
		int iret = 0;
		
		String accessToken = cloudManager.getAccessToken();
		String refreshToken = cloudManager.getRefreshToken();
		String expire = cloudManager.getUid();
		
		String[] projection = new String[] {
			 "_id"
		};
		
		String where = "accessToken = ? AND refreshToken = ? ";
		String[] whereArg = new String[] {
			accessToken, refreshToken
		};
		
		Cursor cr = null;
		try {
			cr = context.getContentResolver().query(ProviderConstants.CONTENT_URI_TOKEN, projection, where, whereArg, null);
			if ((cr != null) && (cr.moveToFirst() == true)) {
				int index = cr.getColumnIndex("_id");
				iret = cr.getInt(index);
			}
		} finally  {
			if (cr != null) {
				cr.close();
			}
		}
		
		if (iret <= 0) {
			ContentValues values = new ContentValues();
			values.put("accessToken", accessToken);
			// The expire column is filled from the manager's getUid value.
			values.put("expire", expire);
			values.put("refreshToken", refreshToken);

			Uri uri = context.getContentResolver().insert(ProviderConstants.CONTENT_URI_TOKEN, values);
			if (uri != null) {
				String strIndex = uri.getLastPathSegment();
				iret = Integer.parseInt(strIndex);
			}
		}
		
		return iret;
	}
	
	/**
	 * Queues a download as an upsert keyed by cloud id and local storePath among rows with status
	 * 0. A matching row is updated in place with status reset to 0, otherwise a new row is
	 * inserted. The return is 1 whatever the provider did.
	 */
	public static int addDownloadList(
			Context context,
			int tokenIndex,
			DropboxItemInfo entity,
			String storePath,
			boolean bOverwrite)
	{
		Uri uri = null;
		
		String[] projection = new String[] {
			 "_id"
		};
		
		String where = "cloudId = ? AND fullpath = ? AND status = 0";
		String[] whereArg = new String[] {
				entity.id, storePath
		};
		
		Cursor cr = null;
		try {
			cr = context.getContentResolver().query(ProviderConstants.CONTENT_URI_DOWNLOAD, projection, where, whereArg, null);
			if ((cr != null) && (cr.moveToFirst() == true)) {
				int index = cr.getColumnIndex("_id");
				int rowID = cr.getInt(index);
				// Item URI is the table URI plus "/" and the row id, e.g. row 12 gives ".../12";
				// the update below addresses it with no selection.
				uri = Uri.parse(ProviderConstants.CONTENT_URI_DOWNLOAD + "/" + rowID);
			}		
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		
		ContentValues values = new ContentValues();
		
		values.put("tokenId", tokenIndex);
		values.put("cloudId", entity.id);
		values.put("type", entity.type);
		values.put("thumburl", entity.thumb);
		values.put("size", entity.size);
		values.put("title", entity.title);
		values.put("type", entity.type);
		values.put("fullpath", storePath);
		if (bOverwrite == true) {
			values.put("mode", 1); //overwrite
		} else {
			values.put("mode", 0);
		}
		values.put("status", 0); //initial
		
		if (uri != null) {
			context.getContentResolver().update(uri, values, null, null);	
		} else {
			context.getContentResolver().insert(ProviderConstants.CONTENT_URI_DOWNLOAD, values);
		}
		
		return 1;
	}
	
	/**
	 * Returns the provider's count of updated rows, 0 when no row has that id.
	 */
	public static int updateDownloadStatus(
			Context context,
			int id,
			int status) {
		
		String where = "_id = ?";
		String[] whereArg = new String[] {
				String.valueOf(id)
		};
		
		ContentValues values = new ContentValues();
		values.put("status", status);
		return context.getContentResolver().update(ProviderConstants.CONTENT_URI_DOWNLOAD, values, where, whereArg);
	}
	
	/**
	 * Moves every download row with status -99 back to 0 and returns how many changed; an
	 * IllegalArgumentException from the provider is logged and 0 returned.
	 */
	public static int resetAllDownloadCancel(Context context)
	{
		int iRet = 0;
		
		String where = "status = ?";
		String[] whereArg = new String[] {
				String.valueOf(-99)
		};
		
		ContentValues values = new ContentValues();
		values.put("status", 0);
		
		try {
			iRet = context.getContentResolver().update(ProviderConstants.CONTENT_URI_DOWNLOAD, values, where, whereArg);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, e.toString());
		}
		
		return iRet;
	}
	
	/**
	 * With bOld true, deletes rows whose status is neither -99 nor 0. With false, the selection
	 * and its arguments are null, so the provider gets no row filter.
	 */
	public static int deleteDownloadItems(Context context, boolean bOld)
	{
		String where = null;
		String[] whereArg = null;
		
		if (bOld == true) {
			where = "status <> ? AND status <> ?";
			
			whereArg = new String[] {
					String.valueOf(-99),
					String.valueOf(0)
			};
		}
		
		return context.getContentResolver().delete(ProviderConstants.CONTENT_URI_DOWNLOAD, where, whereArg);
	}
	
	public static int deleteDownloadItem(Context context, long id)
	{
		String where = "_id = ?";
		
		String[] whereArg = new String[] {
				String.valueOf(id)
		};
		
		return context.getContentResolver().delete(ProviderConstants.CONTENT_URI_DOWNLOAD, where, whereArg);
	}
	
	/**
	 * Queues an upload with the same upsert pattern as addDownloadList. The key is the remote
	 * folder id plus the file's absolute path, matching rows with status 0 or -99. initStaus
	 * becomes the row's status on both update and insert.
	 */
	public static int addUploadList(
			Context context,
			int tokenIndex,
			File entity,
			String storePathID,
			String cloudTitle,
			boolean bOverwrite,
			int initStaus)
	{
		Uri uri = null;
		
		String fullpath = entity.getAbsolutePath();
		
		String[] projection = new String[] {
			 "_id"
		};
		
		String where = "cloudId = ? AND fullpath = ? AND ( status = 0 OR status = -99 ) ";
		String[] whereArg = new String[] {
				storePathID, fullpath
		};
		
		Cursor cr = null;
		
		try {
			cr = context.getContentResolver().query(ProviderConstants.CONTENT_URI_UPLOAD, projection, where, whereArg, null);
			if ((cr != null) && (cr.moveToFirst() == true)) {
				int index = cr.getColumnIndex("_id");
				int rowID = cr.getInt(index);
				uri = Uri.parse(ProviderConstants.CONTENT_URI_UPLOAD + "/" + rowID);
			}		
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		
		ContentValues values = new ContentValues();
		
		values.put("tokenId", tokenIndex);
		values.put("fullpath", fullpath);
		values.put("cloudId", storePathID);
		values.put("title", cloudTitle);
		if (bOverwrite) {
			values.put("mode", 1);
		} else {
			values.put("mode", 0);
		}
		values.put("status", initStaus);
		
		if (uri != null) {
			context.getContentResolver().update(uri, values, null, null);
		} else {
			context.getContentResolver().insert(ProviderConstants.CONTENT_URI_UPLOAD, values);
		}
		
		return 1;
	}
	
	public static int updateUploadStatus(
			Context context,
			int id,
			int status) {
		
		String where = "_id = ?";
		String[] whereArg = new String[] {
				String.valueOf(id)
		};
		
		ContentValues values = new ContentValues();
		values.put("status", status);
		return context.getContentResolver().update(ProviderConstants.CONTENT_URI_UPLOAD, values, where, whereArg);
	}
	
	/**
	 * Same reset as resetAllDownloadCancel but on the upload table; here provider exceptions
	 * propagate to the caller.
	 */
	public static int resetAllUploadCancel(Context context)
	{
		int iRet = 0;
		
		String where = "status = ?";
		String[] whereArg = new String[] {
				String.valueOf(-99)
		};
		
		ContentValues values = new ContentValues();
		values.put("status", 0);
		
		iRet = context.getContentResolver().update(ProviderConstants.CONTENT_URI_UPLOAD, values, where, whereArg);
		
		return iRet;
	}
	
	/**
	 * Same status rule as deleteDownloadItems, applied to the upload table.
	 */
	public static int deleteUploadItems(Context context, boolean bOld)
	{
		String where = null;
		String[] whereArg = null;
		
		if (bOld) {
			where = "status <> ? AND status <> ?";
			
			whereArg = new String[] {
					String.valueOf(-99),
					String.valueOf(0)
			};
		}
		
		return context.getContentResolver().delete(ProviderConstants.CONTENT_URI_UPLOAD, where, whereArg);
	}
	
	public static int deleteUploadItem(Context context, long id)
	{
		String where = "_id = ?";
		
		String[] whereArg = new String[] {
				String.valueOf(id)
		};
		
		return context.getContentResolver().delete(ProviderConstants.CONTENT_URI_UPLOAD, where, whereArg);
	}
	
	/**
	 * True when the Wi-Fi network is connected or still connecting; a missing service or network
	 * info gives false.
	 */
	public static boolean isWIFIConnected(Context context) {
		boolean bRet = false;
			
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm != null) {
			NetworkInfo networkInfo  = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null) {
				bRet = networkInfo.isConnectedOrConnecting();
			}
		}
		
		return bRet;
	}
	
	/**
	 * The preference is stored as a string and parsed, defaulting to "0"; a non-numeric stored
	 * value makes parseInt throw NumberFormatException.
	 */
	public static int getDataUsageType(Context context) {
		int datatype = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
        	datatype = Integer.parseInt(prefs.getString("data_usage_type", "0"));
        }
        return datatype;
	}
	
	/**
	 * Returns false only for setting 0 with Wi-Fi neither connected nor connecting; any other
	 * setting gives true without checking connectivity at all.
	 */
	public static boolean isValidDataConnection(Context context) {
		boolean bRet = true;
		
		int datatype = getDataUsageType(context);
        
        if ( (datatype == 0) && (isWIFIConnected(context) == false) ) {
        	// Wi-Fi only, but Wi-Fi is not connected
        	bRet = false;
        }
        
        return bRet;
        
	}
	
	/**
	 * commit writes synchronously and its boolean result is returned, so false means the value was
	 * not persisted.
	 */
	public static boolean setLastErrorCode(Context context, String key, int errorCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, errorCode);
       
        return editor.commit();
	}
	
	/**
	 * A key that was never set reads as 0.
	 */
	public static int getLastErrorCode(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        return prefs.getInt(key, 0);
	}
	
	/**
	 * Shares the link as plain text through a chooser titled dialogTitle; when no app can take it,
	 * a short toast is shown instead.
	 */
	public static void launchSendLink(Context context, String dialogTitle, String title, String link)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, link);
		try {
			context.startActivity(Intent.createChooser(i, dialogTitle));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, context.getString(R.string.msg_no_mailclient), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Opens the file through a file URI, adding a MIME type only when chooseMimeTypeFromFilename
	 * finds one; when nothing handles it, a short toast is shown.
	 */
	public static void launchLocalFile(Context context, File file)
	{
		Uri uriFile = Uri.fromFile(file);
		
		String mimetype = Util.chooseMimeTypeFromFilename(file.getName());
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		if ( mimetype != null) {
			intent.setDataAndType(uriFile, mimetype);
		} else {
			intent.setData(uriFile);
		}
		
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Util.showToastShort(context, context.getString(R.string.msg_unsupported_file));
		}
	}
	
	/**
	 * Unlike launchLocalFile, an ActivityNotFoundException from startActivity is not caught here.
	 */
	public static void installAPP(final Context context, String fullpath) {

		File apkFile = new File(fullpath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		context.startActivity(intent);

	}
	
	/**
	 * Maps a FILE_TYPE_ code to its string resource; unmatched codes keep the empty default, and a
	 * failing resource lookup is logged and also leaves it.
	 */
	public static String getFileTypeName(Context context, int fileType)
	{
		String result = "";
		
		try {
			switch (fileType) {
			case FILE_TYPE_FILE:
				result = context.getString(R.string.file);
				break;
			case FILE_TYPE_FOLDER:
				result = context.getString(R.string.folder);
				break;
				
			case FILE_TYPE_WORD:
				result = context.getString(R.string.fileword);
				break;
				
			case FILE_TYPE_PPT:
				result = context.getString(R.string.fileppt);
				break;
				
			case FILE_TYPE_EXCEL:
				result = context.getString(R.string.fileexcel);
				break;
				
			case FILE_TYPE_ONENOTE:
				result = context.getString(R.string.fileonenote);
				break;
				
			case FILE_TYPE_PHOTO:
				result = context.getString(R.string.fileimage);
				break;
				
			case FILE_TYPE_VIDEO:
				result = context.getString(R.string.filevideo);
				break;
				
			case FILE_TYPE_AUDIO:
				result = context.getString(R.string.fileaudio);
				break;
				
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return result;
		
	}
	
	/**
	 * Returns the content view's top minus the top of the visible display frame, the space between
	 * the status bar and the content. Example: frame top 50 and content top 146 give 96. Before
	 * layout getTop is 0, so call it after the window is laid out.
	 */
	public static int getStatusBarHeight(Window window) 
	{ 
	   Rect rectgle= new Rect();
	   window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
	   int StatusBarHeight= rectgle.top;
	   int contentViewTop = 
	   window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
	   int TitleBarHeight= contentViewTop - StatusBarHeight;
	   return TitleBarHeight;
	}
	
	/**
	 * Builds cacheDir/<hash>.jpg from the hashCode of the URL's last path segment. For example,
	 * ".../photos/a.png" maps to a file named after "a.png".hashCode(), which may be negative.
	 * URLs sharing a last segment share one file, and a null url gives null.
	 */
	public static String getCacheThumbnailPath(Context context, String url) {
		
		String result;
		
		if (url == null) {
			result = null;
		} else {
			StringBuffer thumbnailPath = new StringBuffer();
			Uri uPath = Uri.parse(url);
			String fileName = "" + uPath.getLastPathSegment().hashCode();
			thumbnailPath.append(context.getCacheDir()).append(File.separator).append(fileName).append(".jpg");
			
			result = thumbnailPath.toString();
		}
		
		return result;
		
	}
}
