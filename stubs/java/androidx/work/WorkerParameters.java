// Stand-in for androidx.work.WorkerParameters (work-runtime): what WorkManager hands a Worker it creates.
package androidx.work;

public final class WorkerParameters {
    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
