package tv.dalbenia.android.services;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.utils.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import tv.dalbenia.android.R;
import tv.dalbenia.android.util.AsyncTask;

/**
 * This class permits asynchronous loading of images and their caching into
 * memory.
 */
public class ImageLoaderService implements IService {

	public static final int NO_CROP = 0;
	public static final int PORTRAIT_CROP = 1;
	public static final int LANDSCAPE_CROP = 2;
	public static final int CHANNEL_CROP = 3;

	public static final double COVER_RATIO = 1.525;
	public static final double COVER_RATIO_LANDSCAPE = 1.7777777910232544;

	private volatile boolean mExitTasksEarly = false;
	protected boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	private static final int alternativeResourceId = R.drawable.placeholder;
	private static final Drawable emptyImage = new ColorDrawable(0);

	private static String mImageDomainUrl = "";

	private final BitmapCache cache;

	public ImageLoaderService(Context c) {
		cache = new BitmapCache(c);
	}

	public static void setImageDomainUrl(String imageDomainUrl) {
		mImageDomainUrl = imageDomainUrl;
	}
	

	/**
	 * Starts the download of an image in supplied url and display it into
	 * provided imageView. Display an empty image while picture is being
	 * downloaded.
	 */
	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, NO_CROP);
	}

	/**
	 * Starts the download of an image in supplied url and display it into
	 * provided imageView. Display an empty image while picture is being
	 * downloaded.
	 */
	public void displayImage(String url, ImageView imageView, int scaleMode) {
		if (imageView == null) {
			DebugLog.wtf("ImageLoaderService.displayImage() - imageView parameter must not be null");
			return;
		}

		// A null or empty url starts no task; channel images go transparent, all other modes show
		// the placeholder.
		if(TextUtils.isEmpty(url)) {
		    if (scaleMode==CHANNEL_CROP) {
		        imageView.setImageResource(android.R.color.transparent);
		    } else {
		        imageView.setImageResource(R.drawable.placeholder);
		        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    }
		} else {
		    // Relative paths are prefixed with the domain set by setImageDomainUrl; any url
		    // starting with "http", case-insensitively, including "https", is used as given.
		    if(!url.toLowerCase().startsWith("http"))
	            url = mImageDomainUrl + url;

	        // Cache keys append the crop mode, so one url cropped two ways is cached twice; for
	        // example "a.jpg" with PORTRAIT_CROP is stored under "a.jpg1".
	        imageView.setTag(R.id.image_loader_tag_id, url+scaleMode);
	        Bitmap bitmap = cache.getBitmapFromMemory(url+scaleMode);
	        if (bitmap != null) {
	            imageView.setImageBitmap(bitmap);
	        } else {
	            imageView.setImageDrawable(emptyImage);
	            // The in-flight task is looked up by the AsyncDrawable set here, so the drawable
	            // must be installed before the task starts; the same-url check compares against
	            // the plain url while the view tag and memory cache key use url+scaleMode.
	            if (cancelPotentialWork(url, imageView)){
	                BitmapWorkerTask task = new BitmapWorkerTask(imageView,cache,scaleMode);
	                AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(), task);
	                imageView.setImageDrawable(asyncDrawable);
	                task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, url);
	            }
	        }
		}
	}

	/**
	 * Clear the image cache.
	 */
	public void clearCache() {
		cache.clear();
		// Asks for a collection so memory held by evicted bitmaps is freed sooner.
		System.gc();
	}

	/**
	 * Log cache size in memory
	 */
	public void profileCache() {
		cache.memoryProfiling();
	}
	
	/**
	 * Cancel any pending work.
	 */
	public void cancelWork() {
		// Waking paused workers here lets them see the flag and return instead of waiting forever.
		mExitTasksEarly = true;
		setPauseWork(false);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Cancels any pending work attached to the provided ImageView.
	 */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Returns true if the current download has been canceled or if there was no
	 * download in progress on this image view. Returns false if the work in
	 * progress deals with the same url. The work is not stopped in that case.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			if (bitmapData != null && bitmapData.equals(data)) {
				// same work is already in progress
				return false;
			} else {
				// A task for another url is cancelled so a recycled view doesn't get a stale
				// image.
				bitmapWorkerTask.cancel(true);
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * @param imageView Any imageView
	 * @return Retrieve the currently active work task (if any) associated with
	 *         this imageView. null if there is no such task.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Local BitmapCache
	 */
	private class BitmapCache {

		private final Context context;
		private final Handler pauseHandle = new Handler();
	
		/**
		 * Resumes paused work; posted with a delay after running out of memory
		 */
		private final Runnable pauseRunner = new Runnable() {
		    public void run()
		    {
		        setPauseWork(false);
		    }
		};
		
		/**
		 * The heap limit in kilobytes; the cache gets a quarter of it, and the units must match
		 * the kilobyte sizes from sizeOf.
		 */
		private final int maxMem = (int) (Runtime.getRuntime().maxMemory()/1024);
        
        // Use 1/4th of the available memory for memory cache
        private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(maxMem / 4) {
            
            @Override
            protected int sizeOf(String uri, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return getBitmapByteCount(bitmap);
            }
        };

		/**
		 * Keeps url to temp file paths in memory only, so the mapping is lost on restart even
		 * though the files stay in the cache directory.
		 */
		private class FileBitmapCache {
			private final Context context;
			private final Map<String, String> pathMap;

			public FileBitmapCache(Context context) {
				this.context = context;
				this.pathMap = new HashMap<String, String>();
			}

			public File saveBitmap(String Uri, Bitmap bitmap) {
				File file = null;
				try {
					file = File.createTempFile("img", ".jpg", context.getCacheDir());
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
							new FileOutputStream(file));
					pathMap.put(Uri, file.getAbsolutePath());
				} catch (IOException e) {
					file = null;
					DebugLog.v("FileCache: create temp file failed.");
				}
				return file;
			}

			public File getFile(String Uri) {
				String path = pathMap.get(Uri);
				File file = null;
				// Entries whose file has been deleted are dropped and reported as absent.
				if (path != null && !path.isEmpty()) {
					file = new File(path);
					if (file == null || !file.isFile()) {
						pathMap.remove(Uri);
						file = null;
					}
				} 
				return file;
			}
		}

		public BitmapCache(Context context) {
			this.context = context;
		}

		public Bitmap getBitmap(String Uri, int scaleMode) {
			Bitmap bitmap;

			// The memory cache is checked again on the worker thread because another task may have
			// loaded the same key since displayImage checked.
			bitmap = bitmapCache.get(Uri+scaleMode);

			if (bitmap == null) {
			    bitmap = getBitmapFromWeb(Uri,scaleMode);
			    if(bitmap != null) {
			    	bitmapCache.put(Uri+scaleMode, bitmap);
			    }
			}

			return bitmap;
		}

		public void clear() {
		    bitmapCache.evictAll();
		    DebugLog.d("Memory|Cache", "ImageService profiling: evicted all");
			memoryProfiling();
		}
		
		public Bitmap getBitmapFromMemory(String Uri) {
			return bitmapCache.get(Uri);
		}

		public Bitmap getBitmapFromWeb(String Uri, int scaleMode) {
			HttpURLConnection urlConnection = null;
			SimpleHTTP.HttpResult res = null;
			try {
			    urlConnection = SimpleHTTP.makeRequest(Uri);
				 
	             res = SimpleHTTP.openUrl(urlConnection);

	             if (res.isOK()) {
	                return getBitmapFromStream(res.getInputStream(),scaleMode);
	             } else {
	                 DebugLog.w("ImageLoader failed: " + res.getResponseCode() + ": " + res.getResponseMessage() + " - " + Uri);
	                 return null;
	             }
			} catch (Exception e) {
			    DebugLog.w("ImageLoader failed: " + e.getClass() +": " + e.getMessage());
			    return null;
			} finally {
			    // The result is closed on every path; a failed request is logged and returned as
			    // null rather than thrown.
			    IO.close(res);
			}
		}

		public Bitmap getBitmapFromFile(Uri EPGId, int scaleMode) throws FileNotFoundException {

			InputStream is = context.getContentResolver().openInputStream(EPGId);
			return getBitmapFromStream(is, scaleMode);
		}
		
		private Bitmap getBitmapFromStream(InputStream is, int scale) {

			Bitmap bitmap = null;

			if (is != null) {
				try {
					bitmap = BitmapFactory.decodeStream(is, null, null);
					switch (scale) {
					case PORTRAIT_CROP:
						// Portrait pics
						if ((float) bitmap.getHeight() / bitmap.getWidth() > COVER_RATIO) {
							bitmap = ThumbnailUtils.extractThumbnail(bitmap,bitmap.getWidth(), (int)(bitmap.getWidth() * COVER_RATIO));
						} else {
							// Landscape pics turned to portrait format
							bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int)(bitmap.getHeight() / COVER_RATIO), bitmap.getHeight());
						}
						break;

					case LANDSCAPE_CROP:

						// The same idea for 16:9, for example 1920x800 keeps its height and
						// becomes 1422x800, while 800x800 keeps its width and becomes 800x450.
						if ( (float)bitmap.getWidth() / bitmap.getHeight() > COVER_RATIO_LANDSCAPE) {
							bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int)(bitmap.getHeight() * COVER_RATIO_LANDSCAPE), bitmap.getHeight());
						} else {
							bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), (int)(bitmap.getWidth() / COVER_RATIO_LANDSCAPE));
						}
						break;
					case CHANNEL_CROP:
						// Channel logos become a square half the grid item width on each side, for
						// example a width of 200 gives 100x100.
						bitmap = ThumbnailUtils.extractThumbnail(bitmap,(int)(SL.get(context, AppSettingsService.class).getGridItemWidth() / 2.f) , (int)(SL.get(context, AppSettingsService.class).getGridItemWidth() / 2.f));
						break;
					}
				} catch (OutOfMemoryError e) {
				    DebugLog.d("Memory|Cache","ImageLoaderService - Out of memory!");
					clear();
					System.gc();
					setPauseWork(true);
					pauseHandle.removeCallbacks(pauseRunner);
					pauseHandle.postDelayed(pauseRunner, 300);
				}  finally {
				    IO.close(is);
				}
			}
			return bitmap;
		}

		public void memoryProfiling() {
	        long free = (long) (Runtime.getRuntime().freeMemory() / 1024);
	        long cmax = bitmapCache.maxSize();
	        long cfree = cmax - bitmapCache.size();
	        int hit = bitmapCache.hitCount();
	        int call = hit + bitmapCache.missCount();
	        
	        DebugLog.d("Memory|Cache","Memory profiling: using "+ (Runtime.getRuntime().totalMemory()/1024) + " memory");
	        DebugLog.d("Memory|Cache","Memory profiling: "+ free + "/"+maxMem+" free memory ("+(int)(100.0*free/maxMem)+"%)");
	        DebugLog.d("Memory|Cache","Memory profiling: "+ cfree +"/"+cmax+" free in cache ("+(int)(100.0*cfree/cmax)+"%)");
	        // When nothing has been looked up yet, call is 0 and the percentage comes out as 0
	        // from a NaN cast.
	        DebugLog.d("Memory|Cache","Memory profiling: "+ hit +"/"+call+" hit ratio ("+(int)(100.0*hit/call)+"%)");
	        DebugLog.d("Memory|Cache","Memory profiling: "+ bitmapCache.evictionCount() +" evicted");
		}
		
		/**
		 * Uses getByteCount through reflection when the platform has it, otherwise rowBytes times
		 * height; both results are in kilobytes, so a 100x100 ARGB_8888 bitmap counts as 39.
		 */
		public int getBitmapByteCount(Bitmap bitmap) {
		    int size;
		    
		    try {
                Method metGetByteCount = null;
                metGetByteCount = Bitmap.class.getMethod("getByteCount");
                size = ((Integer)metGetByteCount.invoke(bitmap)).intValue()/1024;
            } catch (Exception e) {
                size = (bitmap.getRowBytes() * bitmap.getHeight())/1024;
            }
            
            return size;
		}
	}

	/**
	 * Task that returns a bitmap for a given resource url
	 */
	private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

		WeakReference<ImageView> imageViewReference;
		BitmapCache bitmapCache;
		String data = null;
		int scaleMode;

		public BitmapWorkerTask(ImageView imageView,BitmapCache cache, int scale) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.bitmapCache = cache;
			this.scaleMode = scale;
		}

		@Override
		// Decode image in background.
		protected Bitmap doInBackground(String... params) {

			// Checked again after the pause wait below, since cancelWork or a newer task for the
			// same view may have taken over while this one was blocked.
			if (mExitTasksEarly || isCancelled() || getAttachedImageView() == null) {
				return null;
			}
			// Set only once the task is running, so cancelPotentialWork cannot see a match for a
			// task still queued and will cancel it even for the same url.
			data = params[0]; //keep track on what data the task is working on

			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// The wait ends when setPauseWork(false) or onCancelled calls notifyAll;
				// interrupts are swallowed and the loop checks the flags again.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			if (mExitTasksEarly || isCancelled() || getAttachedImageView() == null) {
				return null;
			} 

			return bitmapCache.getBitmap(params[0], scaleMode);

		}

		@Override
		// Once complete, display bitmap in attached imageView.
		protected void onPostExecute(Bitmap bitmap) {
			// mExitTasksEarly is never reset here, so after cancelWork() no later task on this
			// instance will show a result.
			if (mExitTasksEarly || isCancelled()) {

				return;

			} 
			final ImageView imageView = getAttachedImageView();
			if ( imageView != null) {

				BitmapDisplayer displayer = new BitmapDisplayer(bitmap, imageView);
				// The view's context must be an Activity or this cast throws.
				Activity a = (Activity) imageView.getContext();
				a.runOnUiThread(displayer);

			}

		}
		
		@Override
		protected void onCancelled(Bitmap result) {
			super.onCancelled(result);
			synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
		}

		private ImageView getAttachedImageView(){

			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// The view counts as attached only while its drawable still points to this task, so a
			// recycled view that started a newer load is not overwritten.
			if (this == bitmapWorkerTask) {

				return imageView;

			} else {
				return null;
			}
		}

		class BitmapDisplayer implements Runnable{
			Bitmap bitmap;
			ImageView imageView;

			public BitmapDisplayer(Bitmap b, ImageView i){

				bitmap=b;imageView=i;

			}

			public void run(){

				// A null bitmap means the download or decode failed, so the placeholder is shown
				// and faded in just like a real image.
				if(bitmap != null)
					imageView.setImageBitmap(bitmap);

				else
					imageView.setImageResource(alternativeResourceId);
				// fade-in
				ObjectAnimator a = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f).setDuration(300);
				a.setInterpolator(new DecelerateInterpolator(2));
				a.start();
			}
		}
	}

	/**
	 * BitmapDrawable subclass to store a reference to work task into imageView
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly so the drawable does not keep a finished task alive; once it is collected
		 * the view reports no task.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
			super(res, (Bitmap) null);// set a null bitmap as default drawable
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
