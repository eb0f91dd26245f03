/*
 * Uses the app's external cache directory, or the internal one when that is unavailable, and hands
 * out files inside a "web" subfolder that it creates if missing.
 */
package com.velderex.cloud.utils;

import android.content.Context;

import java.io.File;

/**
 * 文件缓存目录：外部存储可用时用外部缓存目录，否则用内部缓存目录
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		cacheDir = new File(cacheDir, "web");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getFile(String name) {
		return new File(cacheDir, name);
	}
}
