/*
 * Base for AsyncTask jobs holding a fixed Params input. runOn starts the job on a pool the caller
 * supplies, and on completion the main thread notifies the listener, which must be a
 * TaskResultHandler.
 */
package com.eltetor.mobileAdsSdk.internal;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class BackgroundTask
        extends AsyncTask<Object, Void, String> {

    public interface Listener {
    }

    public interface Params {
    }

    public final Params input;
    public Listener listener;

    public BackgroundTask(Params input) {
        this.input = input;
    }

    public final void runOn(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    @Override
    public void onPostExecute(String errorMessage) {
        Listener listener = this.listener;
        if (listener != null) {
            TaskResultHandler taskResultHandler = (TaskResultHandler) listener;
            // The task is cleared before onTaskFinished runs, so the handler no longer sees it as
            // running when it reacts.
            taskResultHandler.currentTask = null;
            taskResultHandler.onTaskFinished();
        }
    }
}
