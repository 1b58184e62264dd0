package com.obvovan.bflog.queue;

import java.util.Map;

public class QueueingRunner implements Runnable {

	private final Map<String, String> currentLog;
	private final BfLogQueue _queue;
	
	public QueueingRunner(BfLogQueue queue, Map<String, String> log) {
		_queue = queue;
		this.currentLog = log;
	}

	@Override
	public void run() {
		try {
			long threadId = Thread.currentThread().getId();
			// put threadId in queue so only threads allowed to flush( currently set 
			// threadId ) are allowed to proceed.
			_queue.lock(threadId);
			// The queue is unbounded, so offer always succeeds.
			_queue.add(currentLog);
			// If another thread holds the lock, the row stays queued for a later flush.
			_queue.flush(threadId);
		} catch (Exception e) {
			
		}
	}

}
