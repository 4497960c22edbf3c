/*
 * Loads small thumbnails for file paths into ImageViews off the main thread, caching results in a
 * bounded buffer. getBitmap serves a cached bitmap at once, or starts a BitmapGetterTask and
 * places a black DownloadedDrawable in the view that points back at that task. When the task
 * finishes, it stores its result and sets it on the view only if the view still points at it, so a
 * recycled view never shows a stale path. Each request pushes back a timer that clears the cache.
 * Thumbnails come from the media store, a downsampled decode, a video frame, or a file-type icon,
 * and isBroken reports which of these was used.
 */
package com.samsung.android.app.FileShareServer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailManager {
	private static final String TAGClass = "ThumbnailManager";
	
	private Context mContext;
	private ContentResolver mContentResolver;
	
	/**
	 * Per path, true when getThumbnailBitmap fell back to an icon. It is written from the worker
	 * thread and read through isBroken, hence the synchronized map.
	 */
	private Map<String, Boolean> mDefaultBitmap;
	private HashMap<String, Bitmap> mCache;
	private ThumbnailBuffer mThumbnailBuffer;
	private static final int THUMBNAIL_BUFFER_MAX_SIZE = 200;
	private static final int THUMBNAIL_BUFFER_MIN_SIZE = 100; 
	private static final int GETTHUMBNAILTIME = 15000000;
	private static final int MICRO_WIDTH = 104;
    private static final int MICRO_HEIGH = 104;
	
	/**
	 * Built with the no-argument Handler constructor, so the purge runs on the looper of the
	 * thread that created this manager.
	 */
	private final Handler purgeHandler;
	private final Runnable purger;


	private static final int DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
	
    /**
     * Loads one path's thumbnail on a background thread. It holds the view weakly so a pending
     * task does not keep a discarded view alive.
     */
    class BitmapGetterTask extends AsyncTask<String, Void, Bitmap> {        
        private String path;
        private final WeakReference<ImageView> imageViewReference;
        
        public BitmapGetterTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);            
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Saved so cancelPotentialGet can compare a new request's path with this one while the
            // task is still running.
            path = params[0];
            return getThumbnailBitmap(path);
        }       

        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	if (isCancelled()) {
                bitmap = null;
            }
        	
        	// A cancelled task still stores its entry, with a null bitmap.
        	mThumbnailBuffer.put(path, bitmap);
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // A collected view gives a null view, and getBitmapGetterTask(null) returns null,
                // so the identity check below fails and nothing is set.
                BitmapGetterTask bitmapDownloaderTask = getBitmapGetterTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                	imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Black placeholder shown while a task runs. Its weak link to the task is how a view is
     * matched to the task that will fill it.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapGetterTask> bitmapGetterTaskReference;

        public DownloadedDrawable(BitmapGetterTask bitmapGatterTask) {
            super(Color.BLACK);
            bitmapGetterTaskReference = new WeakReference<BitmapGetterTask>(bitmapGatterTask);
        }

        public BitmapGetterTask getBitmapGatterTask() {
            return bitmapGetterTaskReference.get();
        }
    }

    /**
     * Returns false only when a task for the same path is already running on this view, so the
     * caller does not start a duplicate. A task for a different path is cancelled, and true means
     * a new load may start.
     */
    private static boolean cancelPotentialGet(String path, ImageView imageView) {
    	BitmapGetterTask bitmapGetterTask = getBitmapGetterTask(imageView);
    	if (bitmapGetterTask != null) {
            String bitmapPath = bitmapGetterTask.path;
            if ((bitmapPath == null) || (!bitmapPath.equals(path))) {
            	bitmapGetterTask.cancel(true);
            } else {
                // The same path is already being downloaded.
                return false;
            }
        }
        return true;
    }

    private static BitmapGetterTask getBitmapGetterTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapGatterTask();
            }
        }
        return null;
    }

	public ThumbnailManager(Context context) {
		mDefaultBitmap = Collections.synchronizedMap(new HashMap<String, Boolean>());
		mCache = new HashMap<String, Bitmap>();
		mThumbnailBuffer = new ThumbnailBuffer(mCache, THUMBNAIL_BUFFER_MAX_SIZE, THUMBNAIL_BUFFER_MIN_SIZE);
		purgeHandler = new Handler();
		purger = new Runnable() {
			@Override
			public void run() {
				clearCache();
			}
		};
		this.mContext = context;
		this.mContentResolver = mContext.getContentResolver();
	}

	/**
	 * Every call restarts the 10-second purge, so the buffer is cleared 10 s after the last
	 * request. A hit still cancels any running task on the view, or that task's result would later
	 * overwrite this bitmap.
	 */
	public void getBitmap(String path, ImageView view) {
		resetPurgeTimer();
		Bitmap bitmap = mThumbnailBuffer.get(path);
		if (bitmap == null) {
			forceGetThumbnail(path, view);
		} else {
			cancelPotentialGet(path, view);
			view.setImageBitmap(bitmap);
		}
	}

	/**
	 * A path with no recorded result, including one still loading, counts as broken.
	 */
	public boolean isBroken(String path) {
		Boolean isBroken = mDefaultBitmap.get(path);
		return (isBroken != null) ? isBroken : true;
	}

	public void clearCache() {
		mThumbnailBuffer.clear();
	}

	private void forceGetThumbnail(String path, ImageView view) {
		if (path == null) {
			view.setImageDrawable(null);
		} else {
			// The placeholder must be set before execute, because onPostExecute and
			// cancelPotentialGet find the task only through the view's drawable.
			if (cancelPotentialGet(path, view)) {
				final BitmapGetterTask task = new BitmapGetterTask(view);
                final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                view.setImageDrawable(downloadedDrawable);
                task.execute(path);
			}
		}
	}

	private void resetPurgeTimer() {
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
	}

	/**
	 * Runs on the task's worker thread, so the sleeps below block only that thread. The loop runs
	 * three times and can sleep up to 1.5 s, switching to the music icon when the path shows up as
	 * audio.
	 */
	private Bitmap getThumbnailBitmap(String path) {
		Bitmap b = null;
		BitmapDrawable bd = null;
		int defaultIcon = R.drawable.fileshare_video_thumb;
		
		if (FileTypeManager.isImageFileType(path)) {
			b = getImageBitmap(path);
		} else if (FileTypeManager.isVideoFileType(path, mContext)) {
			b = getVideoBitmap(path);
		} 
		
		if (b == null) {
			if (FileTypeManager.needToCheckMimeType(path)) {
				// The media store may not have indexed the file yet, so check a few times
				for(int i =0; i < 3; i++) {
					if (Utils.isAudioInMediaStore(path, mContentResolver)) {
						defaultIcon = R.drawable.fileshare_music_thumb;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				bd = (BitmapDrawable) mContext.getResources().getDrawable(defaultIcon);
				b = bd.getBitmap();
			} else {
				bd = (BitmapDrawable) mContext.getResources().getDrawable(FileTypeManager.getIcon(path));
				b = bd.getBitmap();
			}
			mDefaultBitmap.put(path, true);
		} else {
			mDefaultBitmap.put(path, false);
		}
		return b;
	}
	
	/**
	 * First asks the media store for the row whose DATA column equals the path and takes its micro
	 * thumbnail. The rotation comes from the ORIENTATION column, or from EXIF when that column is
	 * 0. Without a stored thumbnail, it decodes the file near 256 px and center-crops it to 64×64.
	 */
	private Bitmap getImageBitmap(String path) {
		Bitmap b = null;
		Cursor cursor = null;
		Bitmap originalImageBitmap = null;
		Bitmap transformedImageBitmap = null;

		try {
			cursor = mContentResolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.Images.Media.DATA + "=?",
					new String[] { path },
					null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));

					b = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, id,
							MediaStore.Images.Thumbnails.MICRO_KIND, null);

					if (b != null) {
						// rotate the Bitmap
						int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
						int orientation = cursor.getInt(orientationColumnIndex);
						if (orientation == 0) {
							orientation = getExifOrientation(path);
						}
						if (orientation != 0) {
							b = rotate(b, orientation);
						}
					}
				}
				cursor.close();
			}
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (b == null) {
			Matrix newMatrix = new Matrix();
			try {
				// transform may recycle its source, so originalImageBitmap is recycled here only
				// when the result is a different bitmap.
				originalImageBitmap = getSampleSizeBitmap(256, path);
				transformedImageBitmap = transform(newMatrix, originalImageBitmap, 64, 64, true);
				b = transformedImageBitmap;
				if (originalImageBitmap != null && originalImageBitmap != b) {
					originalImageBitmap.recycle();
					originalImageBitmap = null;
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				if (originalImageBitmap != null) {
					originalImageBitmap.recycle();
					originalImageBitmap = null;
				}
				ex.printStackTrace();
			}
		}
		return b;
	}

	private Bitmap getVideoBitmap(String path) {
		Bitmap b = null;
		
		try {
			File mFile = new File(path);
			b = getVideoThumbBitmap(mFile);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}

		return b;

	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Any other value, including a
	 * missing tag or an unreadable file, gives 0, so mirrored orientations are not rotated.
	 */
	private static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
			DLog.e(TAGClass, "getExifOrientation", "Cannot read exif" + ex);
		}

		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				// We only recognize a subset of orientation tag values.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
				}
			}
		}
		return degree;
	}

	private Bitmap getVideoThumbBitmap(File mFile) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mFile.getPath());
			// GETTHUMBNAILTIME is 15,000,000 µs, so this takes the frame at about 15 seconds into
			// the video.
			bitmap = retriever.getFrameAtTime(GETTHUMBNAILTIME); // unit is microseconds
			retriever.release();
			float scale = (float)MICRO_WIDTH;
			if (bitmap.getWidth() < bitmap.getHeight()) {
				scale /= bitmap.getWidth();
			} else {
				scale /= bitmap.getHeight();
			}

			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);

			// transform sets the matrix scale itself from the target size, so the scale set on the
			// matrix above is replaced.
			bitmap = transform(matrix, bitmap, MICRO_WIDTH, MICRO_HEIGH, false);

		} catch (RuntimeException | IOException e) {
			// no usable frame; return what was obtained so far
		} finally {
			if (retriever != null) {
				try {
					retriever.release();
				} catch (IOException e) {
					// already released above
				}
			}
		}
		return bitmap;
	}

	/**
	 * Scales so the shorter side matches the target, then crops the center. For example, a 200×100
	 * source with a 64×64 target is not taller than wide, so scale = 64/100 = 0.64, giving 128×64.
	 * Then dx1 = 64 and dy1 = 0, so the crop starts at (32, 0) and is 64×64.
	 */
	private Bitmap transform(Matrix scaler, Bitmap source, int targetWidth,	int targetHeight, boolean scaleUp) {
		if (source == null) {
			return null;
		}

		float scale;
		if (source.getWidth() < source.getHeight()) {
			scale = targetWidth / (float) source.getWidth();
		} else {
			scale = targetHeight / (float) source.getHeight();
		}

        Bitmap b1;
		if (scaler != null) {
        	scaler.setScale(scale, scale);
        	b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
        } else {
        	b1 = source;
        }
		
		int dx1 = Math.max(0, b1.getWidth() - targetWidth);
        int dy1 = Math.max(0, b1.getHeight() - targetHeight);

        Bitmap b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, targetWidth,
                targetHeight);

        // When no scaler is given or the scale keeps the source, b1 is the source itself and is
        // recycled once a distinct crop exists. The caller must not use it afterwards.
        if (b1.equals(source) && b2 != b1) {
        	b1.recycle();
        }

        return b2;
		
	}	
	
	/**
	 * Rotates about the bitmap's center. If a new bitmap results, the input is recycled and must
	 * not be used by the caller. On OutOfMemoryError the unrotated input comes back.
	 */
	private static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees,
					(float) b.getWidth() / 2, (float) b.getHeight() / 2);
			try {
				Bitmap b2 = Bitmap.createBitmap(
						b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				if (!b.equals(b2)) {
					b.recycle();
					b = b2;
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Reads only the bounds first to pick a power-free inSampleSize, then decodes. Example with
	 * target 256 and a 1000×600 image: candidateW = 3 and candidateH = 2, so candidate = 3. 1000/3
	 * = 333 is at least 256, so it stays. 600/3 = 200 is below 256, so candidate becomes 2, and
	 * neither side drops far under the target.
	 */
	private Bitmap getSampleSizeBitmap(int targetWidthHeight, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inJustDecodeBounds = false;

		if (targetWidthHeight != -1) {
			int w = options.outWidth;
			int h = options.outHeight;
			int candidateW = w / targetWidthHeight;
			int candidateH = h / targetWidthHeight;
			int candidate = Math.max(candidateW, candidateH);

			// Images smaller than the target on both sides give 0, which becomes 1, meaning full
			// resolution.
			if (candidate == 0) {
				candidate = 1;
			}

			if ((candidate > 1) && (w > targetWidthHeight)) {
				if ((w / candidate) < targetWidthHeight) {
					candidate -= 1;
				}
			}
			if ((candidate > 1) && (h > targetWidthHeight)) {
				if ((h / candidate) < targetWidthHeight) {
					candidate -= 1;
				}
			}
			options.inSampleSize = candidate;
		}

		Bitmap bm = BitmapFactory.decodeFile(path, options);
		int degree = getExifOrientation(path);

		if (degree != 0) {
			bm = rotate(bm, degree);
		}

		return bm;
	}
}
