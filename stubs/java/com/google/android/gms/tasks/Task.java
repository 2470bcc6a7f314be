// Stand-in for Google Play services' Task: an already finished result.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final boolean successful;

    public Task(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public boolean isSuccessful() { return successful; }

    public T getResult() { return result; }

    /** What made the task fail: none here (a failed stand-in task carries no exception). */
    public Exception getException() { return null; }

    /**
     * Called inline; the library posts it.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
