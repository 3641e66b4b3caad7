/*
 * Callback that receives the finished AsyncTask instance when a task completes.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.os.AsyncTask;

public interface OnTaskCompleteListener {
    void onTaskComplete(AsyncTask asyncTask);
}
