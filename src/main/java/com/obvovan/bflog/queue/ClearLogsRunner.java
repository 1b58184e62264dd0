/*
 * Background task that locks the queue, marks it for clearing, then flushes, discarding queued
 * rows and stored log files.
 */
package com.obvovan.bflog.queue;

public class ClearLogsRunner implements Runnable{
	private final BfLogQueue _queue;

	public ClearLogsRunner(BfLogQueue queue) {
		_queue = queue;
	}

	@Override
	public void run() {
		try {
			long threadId = Thread.currentThread().getId();
			_queue.lock(threadId);
			_queue.clear();
			_queue.flush(threadId);
		} catch (Exception e) {

		}
	}
}
