// Stand-in for androidx.work.WorkRequest (work-runtime): a Worker class with its input, constraints and backoff.
package androidx.work;

public abstract class WorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;
    final Constraints constraints;
    final long backoffMillis;

    WorkRequest(Class<? extends ListenableWorker> workerClass, Data inputData, Constraints constraints, long backoffMillis) {
        this.workerClass = workerClass;
        this.inputData = inputData == null ? new Data.Builder().build() : inputData;
        this.constraints = constraints;
        this.backoffMillis = backoffMillis;
    }
}
