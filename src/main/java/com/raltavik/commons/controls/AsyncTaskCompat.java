package com.raltavik.commons.controls;

import android.os.AsyncTask;

/**
 * The program's AsyncTask: callers start it with execute or, on their own pool, executeOnExecutor.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
