/*
 * Background tasks start with asyncExecute, so they run side by side on the shared pool, while
 * their callbacks still come on the main thread.
 */
package com.caltalin.core.tools;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread pool, so that tasks do not wait for each other.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	@SafeVarargs
	public final void asyncExecute(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
