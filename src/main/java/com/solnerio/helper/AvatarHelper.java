package com.solnerio.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import com.solnerio.model.Member;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.CircularImageView;

public class AvatarHelper {
	
	private final static AvatarHelper instance = new AvatarHelper();

	/**
	 * Heap limit in kilobytes. The cache takes a twentieth of it; for example, a 256 MB heap gives
	 * 262144 KB, so the cache holds about 13107 KB.
	 */
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	final int cacheSize = maxMemory / 20;

	private LruCache<Integer, Bitmap> mMemoryCache = new LruCache<Integer, Bitmap>(
			cacheSize) {
		@Override
		protected int sizeOf(Integer key, Bitmap bitmap) {
			// The cache size will be measured in kilobytes rather than
			// number of items.
            return bitmap.getByteCount() / 1024;
		}
	};

	/** Latest task started for each view; touched only on the main thread. */
	private final Map<ImageView, BitmapWorkerTask> mPendingTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

	private AvatarHelper() {
		
	}

	public static AvatarHelper getInstance() {
		return instance;
	}

	public void displayAvatar(Member m, int width, int height, int textSize,
			boolean round, ImageView iv) {

		int cacheKey = getAvatarId(m, width, height, textSize, round);
		// Key built from email, name, size, text size and roundness, so each rendering variant is
		// cached separately.
		Bitmap avatarBitmap = mMemoryCache.get(cacheKey);
		if (avatarBitmap != null) {
			mPendingTasks.remove(iv);
			iv.setImageBitmap(avatarBitmap);
		} else {
			BitmapWorkerTask task = new BitmapWorkerTask(m, width, height,
					textSize, round, iv);
			mPendingTasks.put(iv, task);
			task.execute();
		}
	}

	/**
	 * Shared across calls and threads. outWidth and outHeight are set on it, but the decode below
	 * does not receive it.
	 */
	static BitmapFactory.Options decodeResOption = new BitmapFactory.Options();

	/**
	 * Returns the contact photo, the internal avatar or a letter avatar of the
	 * member, optionally cropped to a circle.
	 */
	public Bitmap getAvatarBitmap(Context context,
			Member m, int width, int height, int textSize, boolean round) {
		Bitmap bitmap = ContactsHelper.getContactPhotoBitmap(context,
				m.getEmail(), width, height);
		
		if (bitmap == null) {
			//check if there are internal avatar file mapping.  
			final int internalAvatarId = SolnerioUtil.getInternalAvatar(m.getEmail());
			// A negative id means no internal avatar is mapped for this email.
			if (internalAvatarId >= 0) {
			    decodeResOption.outWidth = width;
			    decodeResOption.outHeight = height;
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						internalAvatarId);
				if (bitmap != null) {
					bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				}
			}
		}

		if (bitmap == null) {
			bitmap = ImageUtil.getLetterAvatarBitmap(m.getName(),
					m.getEmail(), width, height, textSize);
		}
		
		if (round) {
			// Radius is half the width, which fits a square avatar.
			bitmap = CircularImageView.getCroppedBitmap(bitmap, width / 2);
		}
		
		return bitmap;
	}

	private int getAvatarId(Member m, int width, int height, int textSize,
			boolean round) {
		// A hash of the concatenated string, so two different variants can collide and share a
		// cache entry.
		return (m.email + m.name + width + height + textSize + round).hashCode();
	}

	class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		ImageView imageView;
		Member m;
		int width;
		int height;
		int fontSize;
		boolean circle;

		public BitmapWorkerTask(Member m, int width, int height, int fontSize,
				boolean circle, ImageView imageView) {
			this.m = m;
			this.height = height;
			this.width = width;
			this.fontSize = fontSize;
			this.circle = circle;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			int cacheKey = getAvatarId(m, width, height, fontSize, circle);
			Bitmap bitmap = getAvatarBitmap(imageView.getContext(),
					m, width, height, fontSize, circle);
			// Keeps the first bitmap when two tasks race on the same key.
			if (mMemoryCache.get(cacheKey) == null) {
				mMemoryCache.put(cacheKey, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// The view may have been reused for another member by now; the bitmap is set
			// only if this is still the latest task for the view.
			if (mPendingTasks.get(imageView) == this) {
				mPendingTasks.remove(imageView);
				imageView.setImageBitmap(bitmap);
			}
		}

	}
}
