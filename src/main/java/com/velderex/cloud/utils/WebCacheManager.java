/*
 * Downloads URLs into a file cache on two worker threads and reports each local path through a
 * listener. Each file is named by the MD5 hex of its URL plus the URL's suffix, so an existing
 * file is reused without any network access. mTaskQueue holds in-flight tasks so a URL is queued
 * only once at a time. destroy nulls that list and shuts down the pool.
 */
package com.velderex.cloud.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebCacheManager {

	private static final String TAG = "WebCacheManager";
	private static final int THREAD_COUNT = 2;
	/**
	 * Connect timeout 5000 ms, read timeout 30000 ms.
	 */
	private static final int CONNECT_TIMEOUT = 1000 * 5;
	private static final int READ_TIMEOUT = 1000 * 30;
	private static final int BUFFER_SIZE = 1024 * 8;

	private FileCache mFileCache;
	/**
	 * In-flight tasks, locked by synchronizing on the list itself; it is null after destroy.
	 */
	private List<LoadFileTask> mTaskQueue;
	private ExecutorService mExecutorService;

	public WebCacheManager(Context ctx) {
		mTaskQueue = new ArrayList<LoadFileTask>();
		mFileCache = new FileCache(ctx);
		mExecutorService = Executors.newFixedThreadPool(THREAD_COUNT);
	}

	public void loadFile(CacheEntity entity, FinishedListener listener) {
		enqueueLoadFile(entity, listener);
	}

	private void enqueueLoadFile(CacheEntity entity, FinishedListener listener) {
		// A URL still in mTaskQueue is not queued again, and the extra listener is dropped. After
		// destroy nothing is queued.
		if (mTaskQueue != null && !isTaskExisted(entity.getUrl())) {
			LoadFileTask task = new LoadFileTask(entity, listener);
			synchronized (mTaskQueue) {
				mTaskQueue.add(task);
			}
			// The task is listed before it is submitted, so isTaskExisted already sees it while it
			// waits for a worker.
			mExecutorService.execute(task);
		}
	}

	private boolean isTaskExisted(String url) {
		synchronized (mTaskQueue) {
			for (int i = 0, len = mTaskQueue.size(); i < len; i++) {
				final LoadFileTask task = mTaskQueue.get(i);
				if (task != null && task.getUrl().equals(url)) {
					return true;
				}
			}
		}
		return false;
	}

	private void removeTask(LoadFileTask task) {
		// destroy drops the queue while tasks may still run.
		if (mTaskQueue == null) {
			return;
		}
		synchronized (mTaskQueue) {
			mTaskQueue.remove(task);
		}
	}

	private class LoadFileTask implements Runnable {

		private CacheEntity entity;
		private FinishedListener listener;

		LoadFileTask(CacheEntity entity, FinishedListener listener) {
			this.entity = entity;
			this.listener = listener;
		}

		@Override
		public void run() {
			final String url = entity.getUrl();
			final File file = mFileCache.getFile(MD5(url) + getSuffix(url));

			boolean result = true;
			// An existing file is a hit, and the listener is called without any download.
			if (!file.exists()) {
				Log.i(TAG, "load file from web " + url);
				// The download goes to a ".part" file that takes the cache name only when complete,
				// so a download cut short is never a cache hit.
				File part = new File(file.getPath() + ".part");
				result = loadFileFromWeb(url, part) && part.renameTo(file);
				part.delete();
			}

			// Removal comes before the listener call, so a request for the same URL made from the
			// listener is queued anew.
			removeTask(this);

			if (result) {
				String localPath = file.getAbsolutePath();
				entity.setLocalPath(localPath);
				// Runs on a pool thread, not the caller's thread.
				listener.onFinished(url, localPath);
			} else {
				// The listener is not called on failure.
				file.delete();
			}
		}

		private String getUrl() {
			return entity.getUrl();
		}
	}

	/**
	 * shutdown lets tasks already submitted finish; after this, loadFile queues nothing.
	 */
	public void destroy() {
		mTaskQueue.clear();
		mTaskQueue = null;
		mExecutorService.shutdown();
		mExecutorService = null;
	}

	private String getSuffix(String filePath) {
		// The suffix starts at the last '.' after the last '/'; without one it is empty.
		int i = filePath.lastIndexOf('.');
		return i > filePath.lastIndexOf('/') ? filePath.substring(i) : "";
	}

	/**
	 * Returns true only when the bytes copied equal Content-Length; getContentLength is -1 when
	 * that header is missing, so such a response counts as failed. HTTP error statuses make
	 * getInputStream throw, and the catch returns false.
	 */
	private boolean loadFileFromWeb(String url, File file) {
		HttpURLConnection conn = null;
		OutputStream os = null;
		try {
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			os = new FileOutputStream(file);
			int contentLength = conn.getContentLength();
			int readLength = copyStream(is, os);
			return contentLength == readLength;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// Closing here flushes the file before the caller renames it; disconnect releases the
			// connection and its input stream.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 复制数据
	 * 
	 * @param is
	 * @param os
	 * @return 复制的数据长度
	 * @throws Exception
	 */
	private static int copyStream(InputStream is, OutputStream os) throws Exception {
		// Copies in 8192-byte chunks; 20000 bytes are read as 8192, 8192 and 3616, and 20000 is
		// returned.
		byte[] bytes = new byte[BUFFER_SIZE];
		int len;
		int length = 0;
		while ((len = is.read(bytes, 0, BUFFER_SIZE)) != -1) {
			os.write(bytes, 0, len);
			length += len;
		}
		return length;
	}

	private static String MD5(String str) {
		MessageDigest md5 = null;
		StringBuffer buf = new StringBuffer();
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes());
			byte[] digest = md5.digest();
			int i;
			// Each signed byte is made unsigned and written as two lowercase hex digits, so -1
			// becomes 255 and then "ff", and 10 becomes "0a".
			for (int offset = 0, len = digest.length; offset < len; offset++) {
				i = digest[offset];
				if (i < 0) {
					i += 256;
				}
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return buf.toString();
		}
	}

	public interface FinishedListener {
		/**
		 * Called only on success, after the entity's local path is set.
		 */
		void onFinished(String url, String localPath);
	}

	public interface CacheEntity {
		String getUrl();

		String getLocalPath();

		void setLocalPath(String localPath);
	}

}
