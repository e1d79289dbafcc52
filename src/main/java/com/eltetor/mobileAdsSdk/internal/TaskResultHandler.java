package com.eltetor.mobileAdsSdk.internal;

/**
 * Listener that BackgroundTask hands its result to: it clears currentTask, then calls
 * onTaskFinished.
 */
public class TaskResultHandler implements BackgroundTask.Listener {

    /**
     * Public and set from outside; this class never reads or writes it.
     */
    public BackgroundTask currentTask;

    public void onTaskFinished() {
    }
}
