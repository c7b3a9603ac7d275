package com.draviria.remote.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * A task that runs in the background and reports on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Runs tasks in parallel, so that a long task does not hold back the next key or a delayed INFO. */
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
}
