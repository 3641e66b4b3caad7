/*
 * Callback pair for progress text updates and a completion notice.
 */
package ru.telsalor.zemgo.utils.tasks;

public interface IProgressTracker {
    void onProgress(String text);
    void onComplete();
}
