package com.privevan.ad;

import android.os.Handler;
import android.os.Looper;

/**
 * A task of the ad module: doInBackground runs on its own thread with the request URL in mURL, and
 * onPostExecute then gets its result on the main thread.
 */
abstract class BaseThreadTask<Params, Progress, Result> {

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	protected String mURL;

	protected abstract Result doInBackground(Params params);

	protected void onPostExecute(Result result) {
	}

	public void excute() {
		// Each call starts a new thread. There is no pool and no cancelling.
		new Thread() {
			@Override
			public void run() {
				// doInBackground always gets null params. If it throws, the thread ends and
				// onPostExecute never runs.
				final Result result = doInBackground(null);
				// Posted to the main looper, so onPostExecute may touch views. It still runs when
				// the result is null.
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		}.start();
	}
}
