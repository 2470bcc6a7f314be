// Stand-in for androidx.work.WorkContinuation (work-runtime): work that is enqueued when enqueue() is called.
package androidx.work;

public interface WorkContinuation {
    void enqueue();
}
