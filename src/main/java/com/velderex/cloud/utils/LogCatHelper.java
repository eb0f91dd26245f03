/*
 * Keeps one shared instance whose log directory comes from the first getInstance call; later paths
 * are ignored. startService runs a background thread that starts logcat for this process only and
 * appends each line to a file named by the start date. stopService ends the thread by clearing its
 * running flag and destroying the logcat process. A new thread can be started again after that.
 */
package com.velderex.cloud.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * While started, copies this process's logcat output into a daily file under the given path on
 * external storage.
 */
public class LogCatHelper {
	private static LogCatHelper instance = null;
	private File logDir;
	private LogThread logThread = null;

	private LogCatHelper(Context context, String path) {
		logDir = new File(Environment.getExternalStorageDirectory(), path);
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
	}

	public static synchronized LogCatHelper getInstance(Context context, String path) {
		if (instance == null) {
			instance = new LogCatHelper(context, path);
		}
		return instance;
	}

	public synchronized void startService() {
		if (logThread == null) {
			logThread = new LogThread();
			logThread.start();
		}
	}

	public synchronized void stopService() {
		if (logThread != null) {
			logThread.stopLogs();
			logThread = null;
		}
	}

	private class LogThread extends Thread {
		private volatile boolean running = true;
		private java.lang.Process logcat;

		@Override
		public void run() {
			// The date is taken once, when the thread starts, so a run that goes past midnight
			// keeps writing to the first day's yyyyMMdd.log, appending if it exists.
			String fileName = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(new File(logDir, fileName), true);
				logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time", "--pid=" + Process.myPid()});
				BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
				String line;
				// Clearing running alone cannot wake a blocked readLine. stopLogs also destroys
				// logcat, so the stream ends and the loop exits.
				while (running && (line = reader.readLine()) != null) {
					out.write((line + "\n").getBytes());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs again here so the logcat process is destroyed even when the loop ended
				// through an exception or the end of the stream.
				stopLogs();
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
				}
			}
		}

		void stopLogs() {
			running = false;
			if (logcat != null) {
				logcat.destroy();
			}
		}
	}
}
