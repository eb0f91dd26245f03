/*
 * Queues HTTP uploads by priority and runs them on a pool of two worker threads. A command thread
 * takes tasks from uploadQueue and hands them to the pool. A task whose upload fails or whose
 * onSuccess returns false goes to losenQueue. A timer moves losenQueue back into uploadQueue, at
 * the lower priority, whenever uploadQueue is empty.
 */
package com.velderex.cloud.utils;

import android.util.Log;

import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

public class UploadManager implements Constants {
	private static final String TAG = "UploadManager";
	/**
	 * 120000 ms, used as both the first delay and the repeat period of the timer.
	 */
	private static final int REUPLOAD_PERIOD = 1000 * 60 * 2;// 2分钟重新上传遗失记录

	/**
	 * Lower weight sorts first, so new records are taken before retried ones.
	 */
	private static final int WEIGHT_NEW = 0;
	private static final int WEIGHT_LOSEN = 1;

	private static final int THREAD_COUNT = 2;

	private BlockingQueue<UploadTask> uploadQueue = new PriorityBlockingQueue<UploadTask>();
	private Queue<UploadTask> losenQueue = new ConcurrentLinkedQueue<UploadTask>();
	private Timer timer;
	private volatile boolean stopped;
	private Thread commandThread;

	/**
	 * Each instance starts its own command thread and timer as soon as it is built.
	 */
	public UploadManager() {
		timer = new Timer();
		commandThread = new CommandThread();
		commandThread.start();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				// Retries wait until no pending uploads remain.
				if (uploadQueue.size() == 0 && losenQueue.size() > 0) {
					Log.i(TAG, "move losen list to upload list");
					moveLosenToUpload();
				}
			}
		}, REUPLOAD_PERIOD, REUPLOAD_PERIOD);
	}

	public void addQueue(UploadObject info) {
		UploadTask upload = new UploadTask(WEIGHT_NEW, info);
		uploadQueue.offer(upload);
	}

	public void addLosenQueue(UploadObject info) {
		UploadTask upload = new UploadTask(WEIGHT_LOSEN, info);
		// Goes straight into uploadQueue at WEIGHT_LOSEN; losenQueue is fed only by failed runs.
		uploadQueue.offer(upload);
	}

	private void moveLosenToUpload() {
		while (!losenQueue.isEmpty()) {
			UploadTask upload = losenQueue.poll();
			// A task first queued as new also sorts behind new work on its retry.
			upload.weight = WEIGHT_LOSEN;
			uploadQueue.offer(upload);
		}
	}

	public int getUploadSize() {
		return uploadQueue.size();
	}

	public int getLosenSize() {
		return losenQueue.size();
	}

	private class UploadTask implements Runnable, Comparable<UploadTask> {
		private int weight;
		private String key;
		private int failCount;
		private UploadObject record;

		public UploadTask(int weight, UploadObject record) {
			this.weight = weight;
			this.key = record.getKey();
			this.record = record;
		}

		/**
		 * Orders by weight, then by key; for example, weights 0 and 1 give -1, and equal weights
		 * with keys "a" and "b" give -1.
		 */
		public int compareTo(UploadTask o) {
			if (weight < o.getWeight()) {
				return -1;
			} else if (weight > o.getWeight()) {
				return 1;
			} else {
				return key.compareTo(o.getKey());
			}
		}

		public int getWeight() {
			return weight;
		}

		public String getKey() {
			return key;
		}

		@Override
		public void run() {
			// A null result, a non-OK result or onSuccess returning false all count as a failure
			// and park the task in losenQueue for the timer.
			HttpResult result = uploadFile();
			if (result == null || !result.isOK() || !record.onSuccess(result.getContents())) {
				failCount++;
				losenQueue.offer(this);
			}
		}

		private HttpResult uploadFile() {

			String url = record.getUrl();
			Map<String, String> fields = record.getFields();
			Map<String, String> files = record.getFiles();

			HttpResult result;

			// Uses the three-argument doPost only when files has entries; a null or empty map
			// takes the two-argument form.
			if (files != null && !files.isEmpty()) {
				result = HttpClientUtils.doPost(url, fields, files);
			} else {
				result = HttpClientUtils.doPost(url, fields);
			}
			return result;
		}
	}

	private class CommandThread extends Thread {

		public CommandThread() {
			setName("ThreadManager.CommandThread");
		}

		public void run() {
			// Each take returns the highest-priority task, but the two workers may finish tasks in
			// any order.
			ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);

			while (!stopped) {
				try {
					// take blocks until a task is ready. An interrupt is only printed, and the
					// loop goes on while stopped is false.
					Runnable task = uploadQueue.take();
					executorService.execute(task);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public interface UploadObject {
		String getKey();

		String getUrl();

		Map<String, String> getFields();

		Map<String, String> getFiles();

		/**
		 * Receives the response contents; returning false marks the upload as failed so it is
		 * retried.
		 */
		boolean onSuccess(String contents);
	}
}
