/*
 * Maps each image url to one file in the "smartimage" folder under the app cache dir, and can
 * empty that folder.
 */
package com.nd.rj.common.oap.util.smartimage;

import android.content.Context;

import java.io.File;

/**
 * 图片文件缓存, 每个url一个文件
 */
public class FileCache {
	private File mCacheDir;

	public FileCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), "smartimage");
		// Created up front so that later downloads can write straight into files in the folder.
		mCacheDir.mkdirs();
	}

	public File getFile(String url) {
		// The file name is the url's hashCode in decimal, which can be negative, such as "-123".
		return new File(mCacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = mCacheDir.listFiles();
		// listFiles() gives null when the folder is missing or cannot be read.
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
}
