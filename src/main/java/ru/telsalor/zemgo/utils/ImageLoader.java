/*
 * Loads bitmaps for URLs into ImageViews or LazyListener callbacks by checking a soft-reference
 * memory cache, then a per-URL file, then the network. displayImage runs on the caller's thread. A
 * memory hit is applied at once; otherwise a PhotosLoader runs on a two-thread pool, fills both
 * caches and hands the result back through setImageBitmap. Both caches are keyed by the decimal
 * string of url.hashCode(). A listener can take over the file-cache read and write through its
 * hook methods.
 */
package ru.telsalor.zemgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread with a memory and a file cache. The URL last asked for each
 * ImageView is kept in a weak map, not in the view's tag, because callers use the tags.
 */
public class ImageLoader {

	public static final String TAG = "ImageLoader";

	/**
	 * Soft references let the collector reclaim bitmaps under memory pressure, so a key can stay
	 * in the map while getFromCache returns null. The synchronized wrapper is there because pool
	 * threads and the caller's thread both write to it.
	 */
	protected Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * Two worker threads, so at most two file reads or downloads run at once; further PhotosLoader
	 * tasks wait in the pool's queue.
	 */
	protected ExecutorService executorService = Executors.newFixedThreadPool(2);
	/**
	 * Ends with a slash once init has run, so a file path is built by appending the hash.
	 */
	protected String fileCacheDir;
	/**
	 * Weak keys let a discarded view drop out. Each view keeps only the latest URL asked for it,
	 * and setImageBitmap checks that URL before setting a bitmap.
	 */
	protected Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Bound to the main looper, so Runnables posted from pool threads run on the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		init(context.getCacheDir() + "/images");
	}

	/**
	 * Every method has an empty or null-returning default, so a subclass overrides only what it
	 * needs. A non-null result from saveBitmap or getFromFileCache replaces the built-in file
	 * cache for that hash.
	 */
	public abstract static class LazyListener {

		public void load(Bitmap b) {
		}

		public void error(Exception ex) {
		}

		public Bitmap saveBitmap(String hash, Bitmap bitmap) {
			return null;
		}

		public Bitmap getFromFileCache(String hash) {
			return null;
		}
	}

	/**
	 * Creates the directory and any missing parents when the path is not already a directory; the
	 * result of mkdirs is not checked.
	 */
	public void init(String dir) {
		fileCacheDir = dir + "/";
		File f = new File(dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}

	}

	/**
	 * Returns null both when the id was never stored and when the collector has cleared its soft
	 * reference.
	 */
	protected Bitmap getFromCache(String id) {
		Bitmap bitmap = null;
		if (cache.containsKey(id)) {
			SoftReference<Bitmap> b = cache.get(id);
			if (b != null) {
				bitmap = b.get();
			}
		}
		return bitmap;
	}
	
	public void putToCache(String id, Bitmap bitmap) {
		cache.put(id, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * listFiles returns null when the directory is missing, so the check skips deletion in that
	 * case instead of throwing.
	 */
	public void clearCache() {
		cache.clear();
		File[] files = new File(fileCacheDir).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/**
	 * Asks the listener hook first, then the file named by the hash. Whatever either source
	 * returns is also put in the memory cache.
	 */
	protected Bitmap getFromFileCache(String hash, LazyListener listener) {
		Bitmap b;
		if (listener != null) {
			b = listener.getFromFileCache(hash);
			if (b != null) {
				putToCache(hash, b);
				return b;
			}
		}
		File f = new File(fileCacheDir + hash);
		if (f.isFile()) {
			// Decodes at full size; the Size used during download is not applied to file-cache
			// reads.
			b = BitmapFactory.decodeFile(f.getAbsolutePath());
			putToCache(hash, b);
		} else {
			b = null;
		}
		return b;
	}

	/**
	 * Without a listener override, writes the bitmap as JPEG at quality 85, replacing any file for
	 * the same hash. It returns the bitmap it was given, not a re-decoded copy of the JPEG.
	 */
	protected Bitmap saveFile(String hash, Bitmap b, LazyListener listener) throws IOException {
		Bitmap bitmap;
		if (listener != null) {
			bitmap = listener.saveBitmap(hash, b);
			if (bitmap != null) {
				putToCache(hash, bitmap);
				return bitmap;
			}
		}
		File f = new File(fileCacheDir + hash);

		FileOutputStream fos = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
		fos.close();
		putToCache(hash, b);
		return b;
	}

	public void displayImage(String url, ImageView imageView, LazyListener listener) {
		displayImage(url, imageView, listener, null);
	}

	/**
	 * An empty or null url reports error(null) and queues no work. The view is mapped to the url
	 * before the lookup, so an older load still in flight for the same view will no longer match.
	 * The cache key ignores s, so a bitmap cached at one size is returned for any later request of
	 * the same URL.
	 */
	public void displayImage(String url, ImageView imageView, LazyListener listener, Size s) {
		if (url == null || url.equals("")) {
			if (listener == null) {
				return;
			}
			listener.error(null);
			return;
		}
		if (imageView != null) {
			imageViews.put(imageView, url);
		}
		String hash = String.valueOf(url.hashCode());
		Bitmap b = getFromCache(hash);
		if (b != null) {
			setImageBitmap(false, imageView, b, url, listener);
		} else {
			PhotosLoader pl = new PhotosLoader(url, hash, imageView, listener, s);
			executorService.execute(pl);
		}
	}

	public void DisplayImage(String url, ImageView imageView) {
		displayImage(url, imageView, null);
	}

	/**
	 * With no view, the bitmap reaches the caller only through listener.load.
	 */
	public void getImage(String url, LazyListener listener, Size s) {
		displayImage(url, null, listener, s);
	}

	public static class Size {

		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;

		}
	}
	
	
	
	/**
	 * Runs on a pool thread. It tries the file cache, then the network, then saves the new bitmap,
	 * and finally passes the result to setImageBitmap with true so that any view update is posted
	 * to the main looper.
	 */
	class PhotosLoader implements Runnable {

		String url;
		String hash;
		ImageView view;
		LazyListener listener;
		Size size;
		Bitmap b = null;

		PhotosLoader(String url, String hash, ImageView view, LazyListener listener, Size size) {
			this.url = url;
			this.hash = hash;
			this.view = view;
			this.listener = listener;
			this.size = size;
		}

		@Override
		public void run() {
			try {
				b = getFromFileCache(hash, listener);
				if (b == null) {
					b = downloadImage(url, size);

					// A stream that does not decode reports the error and returns before
					// setImageBitmap, so no view is touched.
					if (b == null) {
						if (listener != null) {
							listener.error(null);
						}
						return;
					}
					// Takes the bitmap saveFile returns, which is the listener's own bitmap when
					// its saveBitmap hook returns one.
					b = saveFile(hash, b, listener);
				}

			} catch (Exception e) {
				Log.i(TAG, url + " " + e.getMessage());
				if (listener != null) {
					listener.error(e);
				}
			}
			setImageBitmap(true, view, b, url, listener);
		}
	}

	/**
	 * listener.load runs on the calling thread, which is a pool thread when called from
	 * PhotosLoader. The view is set only while its latest requested URL equals url. True posts the
	 * set to the main looper; false sets it directly on the caller's thread.
	 */
	protected void setImageBitmap(boolean uiThread, final ImageView view, final Bitmap b, final String url, final LazyListener listener) {
		if (b != null) {
			if (listener != null) {
				listener.load(b);
			}
			if (view != null && url.equals(imageViews.get(view))) {
				if (uiThread) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(b);
						}
					});
				} else {
					view.setImageBitmap(b);
				}
			}
		} else {
			if (listener != null) {
				listener.error(null);
			}
		}
	}

	/**
	 * Example: a 2000×1000 image with a requested 500×500 gives heightRatio round(1000/500)=2 and
	 * widthRatio round(2000/500)=4, so inSampleSize is the smaller value, 2. If neither dimension
	 * exceeds the request, the result stays 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Calculate ratios of height and width to requested height and width
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee a final image with both dimensions larger than or equal
			// to the requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Connect and read timeouts are 30 seconds each, and redirects are followed. Without a size,
	 * the image is decoded at full resolution. The method returns null when the stream does not
	 * decode, and the finally block closes the stream and disconnects in every case.
	 */
	protected Bitmap downloadImage(String iUrl, Size size) throws IOException {
		URL imageUrl = new URL(iUrl);
		HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setInstanceFollowRedirects(true);
		InputStream is = null;
		try {
			is = new BufferedInputStream(conn.getInputStream());
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPurgeable = true;
			if (size != null) {

				// First decode with inJustDecodeBounds=true to check dimensions; the stream is marked
				// so the full decode below reads the image from its start again
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				is.mark(Integer.MAX_VALUE);
				BitmapFactory.decodeStream(is, null, options);
				is.reset();

				o.inSampleSize = calculateInSampleSize(options, size.width, size.height);
				Log.d("inSampleSize", "inSampleSize " + o.inSampleSize);
			}

			return BitmapFactory.decodeStream(is, null, o);
		} finally {
			if (is != null)
				is.close();
			conn.disconnect();
		}
	}

	public void close() {
	}

	/**
	 * The radius argument is used as the side length. For radius 100, the image is scaled to
	 * 100×100 and masked by a circle centred at (50.7, 50.7) with radius 50.1, because
	 * getWidth()/2 is integer division. A bitmap that is already that size is used without
	 * scaling.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {

		Bitmap sbmp = null;
		if (bmp.getWidth() == radius && bmp.getHeight() == radius) {
			sbmp = bmp;
		} else {
			sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
		}

		Bitmap output = Bitmap.createBitmap(sbmp.getWidth(), sbmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();

		Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		// Clears the output to fully transparent so that pixels outside the circle stay
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.parseColor("#BAB399"));
		canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f, sbmp.getHeight() / 2 + 0.7f, sbmp.getWidth() / 2 + 0.1f, paint);
		// SRC_IN keeps the source bitmap only where the circle left alpha, so the circle's colour
		// serves only as a mask and does not show in the result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(sbmp, rect, rect, paint);

		return output;
	}

}
