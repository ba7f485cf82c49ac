/*
 * Records the running thread in run so subclasses can poll isInterrupted; before run, or when an
 * override skips super.run(), it reports false.
 */
package com.solnerio.service.runnable;

public class MailServiceRunnable implements Runnable {

	private Thread mThread;

	@Override
	public void run() {
		mThread = Thread.currentThread();
	}

	protected boolean isInterrupted() {
		return mThread != null ? mThread.isInterrupted() : false;
	}

}
