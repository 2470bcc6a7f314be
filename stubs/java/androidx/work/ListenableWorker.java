// Stand-in for androidx.work.ListenableWorker (work-runtime): a unit of background work and its Result.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;
    private final WorkerParameters params;

    public ListenableWorker(Context context, WorkerParameters params) {
        this.context = context;
        this.params = params;
    }

    public final Context getApplicationContext() {
        return context;
    }

    public final Data getInputData() {
        return params.inputData;
    }

    /** Runs the work on the calling (background) thread. */
    abstract Result run();

    /**
     * Every factory call makes a Result that equals only itself here, while WorkManager's results
     * of the same kind and output are equal.
     */
    public static final class Result {
        final String kind;

        private Result(String kind) {
            this.kind = kind;
        }

        public static Result success() {
            return new Result("success");
        }

        public static Result failure() {
            return new Result("failure");
        }

        public static Result retry() {
            return new Result("retry");
        }

        @Override
        public String toString() {
            return kind;
        }
    }
}
