package com.valsavan.quraan;

/**
 * Receives the result of a {@link CacheCheckTask} on the main thread.
 */
public interface FileExistenceHandler {
	/**
	 * @param result {@link CacheCheckTask#confirmed} if the file exists
	 */
	void handleResult(int result);
}
