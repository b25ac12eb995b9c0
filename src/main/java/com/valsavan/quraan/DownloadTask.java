package com.valsavan.quraan;

/**
 * A running track info lookup as the screens keep it, so that closing the progress dialog
 * or the screen can stop it. AsyncTask already provides this method.
 */
public interface DownloadTask {
	/**
	 * Cancels the lookup; a cancelled lookup never reports to its listener.
	 * @param mayInterruptIfRunning whether the worker thread may be interrupted
	 * @return false if the lookup could not be cancelled, typically because it has already completed
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
