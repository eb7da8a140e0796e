/*
 * Shows an image from a URL in this view: it reuses a drawable from a static in-memory cache,
 * decodes a local file in the background, or asks QueueingDownloadService to fetch the file and
 * then polls for it. loadNetworkImage picks one of these paths, and CheckForImage and
 * FillImageTask finish the work later on the UI thread. All instances share the cache and its
 * estimated size, and each instance shares its current url, file and poll budget with its pending
 * tasks. The first time an image is applied, the view's layout height is saved so that later loads
 * can either resize it to the image's aspect ratio or restore it. loadedCallback is posted once an
 * image is shown or once polling gives up.
 */
package com.lanmeria.bible.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.network.QueueingDownloadService;

import java.io.File;
import java.util.HashMap;

public class NetworkImageView extends AppCompatImageView {
	View parent;
	String url;
	File localFile;
	/**
	 * Keyed by URL and shared by every instance, so a drawable decoded by one view is reused by
	 * any other view loading the same URL.
	 */
	static HashMap<String, BitmapDrawable> cache = new HashMap<>();
	/**
	 * Estimated kilobytes held by the cache, at 4 bytes per pixel; e.g. a 500x400 image adds
	 * 500*400*4/1024 = 781.
	 */
	static int cacheSize = 0;
	final int WAIT_TIME = 200;
	/**
	 * Polling runs every 200 ms, so the 5000 ms budget allows 25 misses before the view gives up.
	 */
	final int MAX_WAIT_TIME = 5000;
	int timeLeft = 0;

	boolean resizeHeight = false;
	/**
	 * The sentinel -999 means no layout height has been captured yet.
	 */
	int originalHeight = -999;
	Runnable loadedCallback;

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True when the URL is cached or the file exists on disk; whether the file decodes is not
	 * checked.
	 */
	public static boolean isFileReady(String url, File file) {
		return cache.containsKey(url) || file.exists();
	}

	void addToCache(BitmapDrawable image) {
		// Once the estimate passes 10*1024 KB, the whole cache is dropped before the new image is
		// added, so the newest image is always kept.
		if (cacheSize > 10 * 1024) {
			cacheSize = 0;
			cache.clear();
		}
		cache.put(url, image);
		cacheSize += image.getIntrinsicWidth() * image.getIntrinsicHeight() * 4 / 1024;
	}

	/**
	 * Clears only the request state; it neither cancels the download nor removes the shown
	 * drawable.
	 */
	public void clearLoading() {
		parent = null;
		url = null;
		localFile = null;
		timeLeft = 0;
	}

	/**
	 * Expects the URL to be in the cache; with resizeHeight set, height = measured width * image
	 * height / width, e.g. 1080 wide and 800x600 gives 810.
	 */
	void fillWithCacheItem(String url) {
		ViewGroup.LayoutParams params = getLayoutParams();

		if (originalHeight == -999) {
			originalHeight = params.height;
		}

		BitmapDrawable item = cache.get(url);
		if (resizeHeight) {
			params.height = getMeasuredWidth() * item.getIntrinsicHeight() / item.getIntrinsicWidth();
			setLayoutParams(params);

		} else if (params.height != originalHeight) {
			params.height = originalHeight;
			setLayoutParams(params);
		}

		setImageDrawable(item);
		clearAnimation();
		setVisibility(View.VISIBLE);
		if (loadedCallback != null) {
			post(loadedCallback);
		}
	}

	//this methods makes the image view not shrink, by default the original height is used
	public void loadNetworkImage(View parent, String url, File localFile, int mode, Runnable loadedCallback) {
		loadNetworkImage(parent, url, localFile, mode, false, loadedCallback);
	}

	//this methods makes the image view not shrink, by default the original height is used
	public void loadNetworkImage(View parent, String url, File localFile, int mode) {
		loadNetworkImage(parent, url, localFile, mode, false, null);
	}

	//this methods lets you set whether you want the view to shrink
	public void loadNetworkImage(View parent, String url, File localFile, int mode, boolean resizeHeight) {
		loadNetworkImage(parent, url, localFile, mode, resizeHeight, null);
	}

	/**
	 * Entry point that every overload reaches; any overload without resizeHeight passes false, so
	 * the saved original height is restored.
	 */
	public void loadNetworkImage(View parent, String url, File localFile, int mode, boolean resizeHeight, final Runnable loadedCallback) {
		boolean fileExists = localFile.exists();

		this.resizeHeight = resizeHeight;
		this.loadedCallback = loadedCallback;

		// Reads the old url and localFile to cancel their download, so it must run before those
		// fields are overwritten; it is skipped when the new file is already on disk.
		if (!fileExists && this.url != null && !this.url.equals(url)) {
			Intent cancel = new Intent(getContext(), QueueingDownloadService.class);
			cancel.putExtra("url", this.url);
			cancel.putExtra("path", this.localFile.getPath());
			cancel.putExtra("remove", true);
			getContext().startService(cancel);

			setImageResource(R.drawable.transparent);
		}

		this.parent = parent;
		this.url = url;
		this.localFile = localFile;

		// Posting defers the work to the view's message queue, where the measured width used for
		// the height is normally already set.
		if (cache.containsKey(url)) {
			post(() -> NetworkImageView.this.fillWithCacheItem(url));

		} else if (fileExists) {
			post(() -> new FillImageTask(true).executeOnExecutor(AppSingleton.getExecutor()));

		} else {
			timeLeft = MAX_WAIT_TIME;

			// Only mode 4 blanks the view while waiting; in other modes the previous drawable
			// stays visible.
			if (mode == 4)
				setImageResource(R.drawable.transparent);

			setVisibility(View.VISIBLE);
			// Polls through the parent view's handler; each run reads the instance's current
			// fields, not the values from this call.
			parent.postDelayed(new CheckForImage(), WAIT_TIME);

			Intent intent = new Intent(getContext(), QueueingDownloadService.class);
			intent.putExtra("url", url);
			intent.putExtra("path", localFile.getPath());
			getContext().startService(intent);
		}
	}

	/**
	 * Each run either gives up, re-requests a bad file, starts decoding, or waits another
	 * interval.
	 */
	private class CheckForImage implements Runnable {
		public void run() {
			// After clearLoading, localFile is null and timeLeft is 0, so the next run hides the
			// view and posts the callback.
			if (localFile == null || timeLeft <= 0) {
				if (timeLeft <= 0) {
					setVisibility(View.GONE);
					if (loadedCallback != null)
						post(loadedCallback);
				}

				return;
			} else if (localFile.exists()) {
				Resources res = getContext().getResources();
				String filePath = localFile.getPath();

				// An existing file that yields no bitmap is deleted and requested again; this
				// branch does not spend timeLeft, so such retries don't count against the budget.
				if (new BitmapDrawable(res, filePath).getBitmap() == null) {
					Log.d("Lanmeria", "invalid bitmap file - " + localFile.getPath());
					localFile.delete();

					Context context = getContext();
					Intent intent = new Intent(context, QueueingDownloadService.class);
					intent.putExtra("url", url);
					intent.putExtra("path", localFile.getPath());
					getContext().startService(intent);

					parent.postDelayed(this, WAIT_TIME);

					return;
				}

				// Polling stops here because this runnable is not posted again.
				new FillImageTask(true).executeOnExecutor(AppSingleton.getExecutor());
			} else {
				// Starting at 5000, the budget reaches 0 after 25 misses, and the next run hides
				// the view.
				timeLeft -= WAIT_TIME;
				parent.postDelayed(this, WAIT_TIME);
				return;
			}
		}
	}

	/**
	 * onPreExecute captures the width on the UI thread, doInBackground decodes the file and
	 * derives the height from it, and onPostExecute applies the same layout rule as
	 * fillWithCacheItem.
	 */
	class FillImageTask extends AsyncTask<Void, Void, BitmapDrawable> {
		int width;
		int height;
		Resources res = getContext().getResources();
		boolean fadeIn = false;

		public FillImageTask(boolean fadeIn) {
			this.fadeIn = fadeIn;
		}

		@Override
		protected void onPreExecute() {
			width = getMeasuredWidth();
		}

		@Override
		protected BitmapDrawable doInBackground(Void... test) {
			BitmapDrawable img = null;

			try {
				if (localFile != null) {
					img = new BitmapDrawable(res, localFile.getPath());
					if (img != null) {
						// Uses the width captured before execution, so an unmeasured view gets a
						// height of 0.
						height = width * img.getIntrinsicHeight() / img.getIntrinsicWidth();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			return img;
		}

		@Override
		protected void onPostExecute(BitmapDrawable img) {
			if (img != null) {
				try {
					ViewGroup.LayoutParams params = getLayoutParams();

					if (originalHeight == -999)
						originalHeight = params.height;

					if (resizeHeight) {
						params.height = height;
						setLayoutParams(params);

					} else if (params.height != originalHeight) {
						params.height = originalHeight;
						setLayoutParams(params);
					}

					setImageDrawable(img);
					// The fade runs only on API 21 and up; clearAnimation otherwise removes any
					// fill-after alpha left from an earlier fade.
					if (this.fadeIn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Only do this animation on 5.0+
						Animation animation = new AlphaAnimation(0,1);
						animation.setDuration(250);
						animation.setFillAfter(true);
						startAnimation(animation);

					} else {
						clearAnimation();
					}
					setVisibility(View.VISIBLE);

					// Caching after display lets a later load of the same URL skip decoding the
					// file.
					addToCache(img);

					if (loadedCallback != null)
						post(loadedCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
