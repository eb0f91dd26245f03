/*
 * Checks a server version file for a newer build, asks the user, downloads the APK and opens it
 * for installing. checkUpdate must run first because it fills serverVersionName and apkUrl, which
 * the dialog and the download use. showNoticeDialog reports the user's choice through
 * listener.download. showDownloadDialog runs the download on its own thread and reports
 * downloadFinished on the main thread. installApk opens the file the download saved, and
 * setProgress moves the bar to values the listener receives from downloading.
 */
package com.velderex.cloud.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.velderex.cloud.guest.MyApplication;
import com.velderex.cloud.guest.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件升级：读取服务器的版本文件（versionCode、versionName、url），提示、下载并安装新的APK
 */
public class UpdateManager implements Constants {
	private static final String TAG = "UpdateManager";
	private static final int TIME_OUT = 1000 * 10;

	public interface UpdateListener {
		void downloading(int progress);
		void downloadFinished(boolean result);
		void download(boolean flag);
	}

	private MyApplication app;
	private UpdateListener listener;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private int serverVersionCode;
	private String serverVersionName;
	private String apkUrl;
	private File apkFile;

	private Dialog downloadDialog;
	private ProgressBar progressBar;
	/**
	 * Volatile because the cancel button sets it on the main thread while the download loop reads
	 * it on its own thread.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(MyApplication app, UpdateListener listener) {
		this.app = app;
		this.listener = listener;
	}

	/**
	 * Blocking: call it off the main thread. True only when the server's version code is above
	 * the installed one; any failure gives false.
	 */
	public boolean checkUpdate() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(DOWNLOAD_URL + UPDATE_URL_GUEST).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			InputStream in = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Only start tags matter, and nextText reads an element's text and moves to its end
			// tag. A versionCode that is not a number throws, so checkUpdate returns false.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if ("versionCode".equals(tag)) {
					serverVersionCode = Integer.parseInt(parser.nextText().trim());
				} else if ("versionName".equals(tag)) {
					serverVersionName = parser.nextText().trim();
				} else if ("url".equals(tag)) {
					apkUrl = parser.nextText().trim();
				}
			}
			in.close();
			Log.i(TAG, "server version " + serverVersionCode + " local " + app.getVersionCode());
			// For example, server code 12 against installed 11 gives true, and equal codes give
			// false.
			return serverVersionCode > app.getVersionCode();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public void showNoticeDialog(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("软件更新")
				.setMessage("检测到新版本 " + serverVersionName + "，是否立即更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.download(true);
					}
				})
				.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.download(false);
					}
				})
				.create().show();
	}

	public void showDownloadDialog(Activity activity) {
		View v = LayoutInflater.from(activity).inflate(R.layout.softupdate_progress, null);
		progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		downloadDialog = new AlertDialog.Builder(activity)
				.setTitle("正在下载")
				.setView(v)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancel only sets the flag. The download stops before its next read and
						// then reports false through downloadFinished.
						cancelUpdate = true;
					}
				})
				.create();
		downloadDialog.show();
		new Thread("UpdateDownload") {
			@Override
			public void run() {
				final boolean result = downloadApk();
				// Posted to the main looper so the dialog is dismissed and the listener is called
				// on the main thread, where views may be changed.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
						listener.downloadFinished(result);
					}
				});
			}
		}.start();
	}

	/**
	 * Downloads the APK that the version file names; true only when it arrived whole.
	 */
	private boolean downloadApk() {
		// Without a url from checkUpdate there is nothing to fetch.
		if (apkUrl == null) {
			return false;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			// The file name is the URL's last path segment, so a URL ending in /a/guest.apk saves
			// as guest.apk in the download folder.
			apkFile = new File(app.getSavePath("guest/download"), apkUrl.substring(apkUrl.lastIndexOf('/') + 1));
			FileOutputStream out = new FileOutputStream(apkFile);
			byte[] buf = new byte[4096];
			int count = 0;
			int len;
			try {
				while (!cancelUpdate && (len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					count += len;
					if (length > 0) {
						// count * 100L is computed as a long so files above about 21 MB don't
						// overflow an int. For example, 512 of 2048 bytes reports 25.
						listener.downloading((int) (count * 100L / length));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// getContentLength gives -1 when the size is unknown, and then any uncancelled
			// download that reached end of stream counts as whole. Otherwise count must equal the
			// length, so a short stream returns false.
			return !cancelUpdate && (length < 0 || count == length);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public void setProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	public void installApk(Activity activity) {
		// Does nothing until a download has created the file.
		if (apkFile == null || !apkFile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
