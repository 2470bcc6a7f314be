// Stand-in for androidx.work.WorkManager (work-runtime): runs each enqueued request's Worker on a background thread
// once its network constraint is met, runs it again after its backoff when it asks to retry, and replaces unique work
// of the same name.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WorkManager {
    private static WorkManager instance;
    private final Context context;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Work> uniqueWork = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) instance.executor.shutdownNow();
            instance = new WorkManager(app);
        }
        return instance;
    }

    public void enqueue(WorkRequest request) {
        new Work(request).schedule(0);
    }

    /**
     * The policy is ignored: new work always replaces the old work of that name, even under KEEP
     * or APPEND, which WorkManager honours.
     */
    public WorkContinuation beginUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        return () -> {
            Work work = new Work(request);
            synchronized (uniqueWork) {
                Work old = uniqueWork.put(name, work);
                // Only a run that has not started yet is skipped; one already under way finishes,
                // where WorkManager would stop its worker.
                if (old != null) old.cancelled = true; // REPLACE
            }
            work.schedule(0);
        };
    }

    private boolean connected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private final class Work implements Runnable {
        final WorkRequest request;
        int attempt;
        volatile boolean cancelled;

        Work(WorkRequest request) {
            this.request = request;
        }

        void schedule(long delayMillis) {
            if (!executor.isShutdown()) executor.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            if (cancelled) return;
            Constraints constraints = request.constraints;
            if (constraints != null && constraints.getRequiredNetworkType() == NetworkType.CONNECTED && !connected()) {
                schedule(1000); // waits for a network
                return;
            }
            ListenableWorker.Result result;
            try {
                ListenableWorker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(request.inputData));
                result = worker.run();
            } catch (Exception e) {
                Log.e("WorkManager", "work " + request.workerClass.getName() + " failed", e);
                result = ListenableWorker.Result.failure();
            }
            if ("retry".equals(String.valueOf(result)) && !cancelled) {
                long delay = Math.min(request.backoffMillis << Math.min(attempt, 20), TimeUnit.HOURS.toMillis(5));
                attempt++;
                schedule(delay);
            }
        }
    }
}
