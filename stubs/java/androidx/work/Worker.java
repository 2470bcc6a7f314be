// Stand-in for androidx.work.Worker (work-runtime): work done synchronously in doWork() on WorkManager's thread.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public abstract Result doWork();

    @Override
    final Result run() {
        return doWork();
    }
}
