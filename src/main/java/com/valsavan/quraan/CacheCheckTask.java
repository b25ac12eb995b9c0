package com.valsavan.quraan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks off the main thread whether the file at the given path exists, and hands the result
 * to its handler on the main thread.
 */
final class CacheCheckTask extends AsyncTask<String, Void, Integer> {
	/** The result when the file exists; any other value means it does not. */
	static final int confirmed=1;
	
	final FileExistenceHandler handler;
	
	CacheCheckTask(FileExistenceHandler handler) {
		this.handler=handler;
	}
	
	@Override
	protected final Integer doInBackground(String... paths) {
		return (new File(paths[0]).exists() ? confirmed : 0);
	}
	
	@Override
	protected final void onPostExecute(Integer result) {
		this.handler.handleResult(result);
	}
}
