package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import ru.telsalor.zemgo.utils.ProDialog;

/**
 * Runs one ProgressTask at a time behind a cancellable dialog and reports completion to the
 * listener; retainTask and handleRetainedTask move a running task across a recreated owner.
 */
public final class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener, android.view.View.OnClickListener {

    private ProDialog mProgressDialog;
    private ProgressTask mAsyncTask;
    private final OnTaskCompleteListener mTaskCompleteListener;
    /**
     * The Context used to create the dialog
     */
    private Context context;

    private boolean hideProgress = false;


    /**
     * Create a new AsyncTaskManager. The listener passed in will alert the
     * caller to the result of the onPostExecute method of the various
     * AsyncTasks, as well as to when the AsyncTaskManager has been cancelled
     * before the task is complete
     *
     * @param c        used to create the dialog
     * @param listener a callback for the result of the AsyncTasks
     */
    public AsyncTaskManager(final Context c,
                            final OnTaskCompleteListener listener) {
        mTaskCompleteListener = listener;
        context = c;

        // hideProgress is always false here, so the dialog is always created; setHideProgress only
        // affects later showing and dismissing.
        if (!hideProgress) {
            mProgressDialog = new ProDialog(c);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(this);
        }
    }

    /**
     * Sets up the task
     *
     * @param task an asynctask to execute
     */
    public synchronized void setupTask(ProgressTask task) {
        // Replaces any current task without cancelling it; the old task keeps running with this
        // manager as its tracker.
        mAsyncTask = task;
        mAsyncTask.setProgressTracker(this);
        mAsyncTask.execute();
    }

    /**
     * Updates the progress bar with the string passed in
     *
     * @param prog the string to display in the dialog
     */
    @Override
    public void onProgress(String prog) {

        try {
            // Shows the dialog only when it is not already showing, so the message is set just on
            // the first call; later progress strings are not shown.
            if (context != null && mProgressDialog != null && !mProgressDialog.isShowing() && !hideProgress) {
                mProgressDialog.show();
                mProgressDialog.setMessage(prog);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog cancels and forgets the task; onComplete may still run for it,
        // passing null to the listener.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
            if (mProgressDialog != null && mProgressDialog.isShowing() && !hideProgress) {
                mProgressDialog.cancel();
            }
        }
    }

    @Override
    public void onComplete() {
        try {
            if (!hideProgress) {
                mProgressDialog.dismiss();
            }
            // The listener is called before mAsyncTask is cleared, so isWorking stays true inside
            // the callback; a task the listener starts there is kept.
            ProgressTask task = mAsyncTask;
            mTaskCompleteListener.onTaskComplete(task);
            if (mAsyncTask == task)
                mAsyncTask = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    public Object retainTask() {
        // detach and return the task.
        if (mAsyncTask != null) {
            // Detaches the tracker so a finished task does not report to this manager's dialog
            // while no owner is attached.
            mAsyncTask.setProgressTracker(null);
        }
        return mAsyncTask;
    }

    public void handleRetainedTask(Object t) {
        // reattach a retained task.
        if (t instanceof ProgressTask) {
            mAsyncTask = (ProgressTask) t;
            mAsyncTask.setProgressTracker(this);
        }
    }

    @Override
    public void onClick(View v) {
    }

    public boolean isWorking() {
        return mAsyncTask != null;
    }

    public void setHideProgress() {
        this.hideProgress = true;
    }
}
