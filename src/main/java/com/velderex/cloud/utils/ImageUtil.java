/*
 * Downloads an image to a file, decodes it into a Bitmap, and builds image URL variants.
 * loadBitmapFromWeb copies the whole HTTP body to the given file, then decodes that file only when
 * the copied byte count equals the server's Content-Length; any failure gives null.
 */
package com.velderex.cloud.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {
	private static final int BUFFER_SIZE = 8 * 1024;

	@SuppressWarnings("resource")
	public static Bitmap loadBitmapFromWeb(String destURL, File path) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream fos = null;
		try {
			URL url = new URL(destURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			// Allows 5 s to connect and 30 s per read.
			conn.setInstanceFollowRedirects(true);

			is = conn.getInputStream();
			fos = new FileOutputStream(path);
			boolean copyOK = false;
			int oriLen = conn.getContentLength();// 获取文件的总长度
			int length = copyStream(is, fos);
			// When Content-Length is missing, getContentLength returns -1, which never equals a
			// byte count, so the file is written but null is returned.
			if (oriLen == (length)) {
				copyOK = true;
			}
			if (copyOK) {
				bitmap = decodeFile(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fos) {
				try {

					fos.close();
				} catch (IOException e1) {
				}
			}
			if (null != conn) {
				conn.disconnect();
			}

		}

		return bitmap;
	}
	/**
	 * Returns null for a null path, a missing file, a directory or data BitmapFactory cannot
	 * decode; exceptions are swallowed.
	 */
	public static Bitmap decodeFile(File f) {
		Bitmap bm = null;
		if (f == null || !f.isFile()) {
			return bm;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			bm = BitmapFactory.decodeStream(fis, null, null);
		} catch (Exception e) {
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
		}
		return bm;
	}
	private static int copyStream(InputStream is, OutputStream os)
			throws Exception {
		int length = 0;
		byte[] bytes = new byte[BUFFER_SIZE];
		while (true) {
			int len = is.read(bytes, 0, BUFFER_SIZE);
			if (len == -1) {
				break;
			}
			os.write(bytes, 0, len);
			length += len;
		}
		return length;
	}
	
	/**
	 * Inserts mode before the last dot, so "photo.jpg" with "_s" becomes "photo_s.jpg"; with no
	 * dot, or only a leading dot, mode is appended, and null or "" comes back unchanged.
	 */
	public static String getImageUrl(String url, String mode) {
		if(url != null && !url.equals("")){
		    int idx = url.lastIndexOf(".");
		    if (idx > 0) {
		        url = url.substring(0, idx) + mode + url.substring(idx);
		    } else {
		        url += mode;
		    }
		}
		return url;
	}
}
