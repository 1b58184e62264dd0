package com.obvovan.bflog.queue;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BfLogQueue {

	/**
	 * Static, so the rows, the lock and both flags are shared by every BfLogQueue; only the file
	 * controller belongs to one instance.
	 */
	private static BlockingQueue<Map<String, String>> queue = new LinkedBlockingQueue<Map<String, String>>();
	private static Long lockId = null;
	private static Long forceLockId = null;
	private JSONLogFileController logController;
	private static boolean forceUpload = false;
	private static boolean clearBuffer = false;
	
	public BfLogQueue(JSONLogFileController logController) {
		this.logController = logController;
	}
	
	boolean add(Map<String, String> row) {
		return queue.offer(row);
	}
	
	void lock(long threadId) {
		// Takes the lock only when it is free, checked and taken as one step; a thread that misses
		// it is turned away in flush() only while another thread still holds it.
		synchronized (BfLogQueue.class) {
			if (lockId == null && forceLockId == null) {
				lockId = threadId;
			}
		}
	}
	
	void unlock(long threadId) {
		synchronized (BfLogQueue.class) {
			if (lockId != null && lockId.equals(threadId)) {
				lockId = null;
			}
		}
	}
	
	void forceUploadIfRequired() throws IOException { 
		if (forceUpload) {
			forceUpload = false;
			logController.flush();
		}
	}
	
	/**
	 * Writes the queued rows to the log file unless another thread holds the lock.
	 */
	void flush(long threadId) throws Exception {
		// A thread that missed the lock takes it here once it is free, so no two threads flush at once.
		lock(threadId);
		if (lockId != null && !lockId.equals(threadId)) return;
		if (logController == null) return;
		try {
			// With clearBuffer set, rows are discarded instead of written, then the files are
			// deleted.
			if (clearBuffer) queue.clear();
			Map<String, String> row;
			while ((row = queue.poll()) != null) {
				if (clearBuffer) queue.clear();
				logController.append(row);
			}
			if (clearBuffer) {
				logController.clear();
				clearBuffer = false;
			}
			forceUploadIfRequired();
		} finally {
			// Releases the lock even when writing throws.
			unlock(threadId);
		}
	}

	void setForceUpload() {
		forceUpload = true;
		
	}

	void clear() {
		clearBuffer = true;
	}
	
}
