package com.obvovan.bflog.queue;

public class ForceUploadRunner implements Runnable {

	private final BfLogQueue _queue;

	public ForceUploadRunner(BfLogQueue queue) {
		_queue = queue;
	}

	@Override
	public void run() {
		try {
			long threadId = Thread.currentThread().getId();
			// put threadId in queue so only threads allowed to flush( currently set 
			// threadId ) are allowed to proceed.
			_queue.lock(threadId);
			// Set before flushing; if another thread holds the lock, the flag stays set and that
			// thread's flush uploads.
			_queue.setForceUpload();
			_queue.flush(threadId);
		} catch (Exception e) {

		}
	}

}
