package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;
import android.os.AsyncTask;

import ru.telsalor.zemgo.utils.ServiceProvider;

/**
 * Base of the server tasks. Reports to an attached IProgressTracker (AsyncTaskManager): progress
 * when started with showProgress, completion after onPostExecute. A task that finishes while no
 * tracker is attached completes when one is attached again; a cancelled task drops its tracker.
 */
public abstract class ProgressTask<T> extends AsyncTask<Object, String, T> {

    private static final String PROGRESS_MESSAGE = "Загрузка...";

    protected Context context;
    protected ServiceProvider serviceProvider;

    private final boolean showProgress;
    private IProgressTracker progressTracker;
    private String progressMessage;
    /** Finished while no tracker was attached; the next tracker gets onComplete. */
    private boolean completionPending;

    public ProgressTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
        serviceProvider = ServiceProvider.getInstance(context);
    }

    /**
     * A null tracker only detaches. A pending completion is delivered once and the tracker
     * dropped; otherwise the last message is replayed, so a re-attached dialog shows it.
     */
    public void setProgressTracker(IProgressTracker tracker) {
        progressTracker = tracker;
        if (progressTracker == null) {
            return;
        }
        if (completionPending) {
            completionPending = false;
            progressTracker.onComplete();
            progressTracker = null;
        } else if (progressMessage != null) {
            progressTracker.onProgress(progressMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            // Called directly so the message is stored and shown before doInBackground starts.
            onProgressUpdate(PROGRESS_MESSAGE);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Kept so that a tracker attached later can be shown it.
        progressMessage = values[0];
        if (progressTracker != null) {
            progressTracker.onProgress(progressMessage);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute, so a cancelled task never reports
        // completion.
        progressTracker = null;
    }

    /**
     * The result is already set when this runs, so the listener may call get().
     */
    @Override
    protected void onPostExecute(T result) {
        if (progressTracker != null) {
            progressTracker.onComplete();
            // Dropped so that onComplete reaches a tracker only once.
            progressTracker = null;
        } else {
            completionPending = true;
        }
    }
}
