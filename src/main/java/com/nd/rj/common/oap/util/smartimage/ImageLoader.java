/*
 * Shows url images in ImageViews. A memory LRU cache is checked on the calling thread. On a miss,
 * a pool thread loads the image from the FileCache file, downloading it first if the file is
 * absent. The result is cached and posted back to the main thread.
 */
package com.nd.rj.common.oap.util.smartimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.nd.rj.common.util.http.HttpRequest;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片, 先查内存缓存, 再查文件缓存, 都没有时下载
 */
public class ImageLoader {
	/**
	 * One static five-thread pool is shared by every ImageLoader.
	 */
	private static ExecutorService sExecutor = Executors.newFixedThreadPool(5);
	/**
	 * No sizeOf override is given, so each bitmap counts 1 and at most 100 bitmaps are kept.
	 */
	private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(100);
	/**
	 * Posts to the main looper because the ImageView may only be changed on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private FileCache mFileCache;
	private int mDefaultResource;

	public ImageLoader(Context context) {
		mContext = context;
		mFileCache = new FileCache(context);
	}

	/**
	 * 加载中或加载失败时显示的图片
	 */
	public void setDefaultResource(int resId) {
		mDefaultResource = resId;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// The tag holds the url the view now wants; a late image for an older url is dropped.
		imageView.setTag(url);
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// 0 means no default was set, so the view keeps its current image while loading.
		if (mDefaultResource != 0) {
			imageView.setImageResource(mDefaultResource);
		}
		sExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url);
				// A failed load leaves the default image in place and caches nothing.
				if (bmp == null) {
					return;
				}
				// Cached even when the view has moved on to another url, so a later request for
				// this url is a memory hit.
				mMemoryCache.put(url, bmp);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File f = mFileCache.getFile(url);
		if (!f.exists()) {
			// Downloads straight into the cache file, so a later miss for this url skips the
			// network.
			HttpRequest.getInstance(mContext).doDownFile(url, f);
		}
		Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
		// 下载失败或不是图片时删除, 下次重新下载
		if (bitmap == null) {
			f.delete();
		}
		return bitmap;
	}
}
