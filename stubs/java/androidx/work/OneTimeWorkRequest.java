// Stand-in for androidx.work.OneTimeWorkRequest (work-runtime).
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest extends WorkRequest {
    OneTimeWorkRequest(Builder builder) {
        super(builder.workerClass, builder.inputData, builder.constraints, builder.backoffMillis);
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private Data inputData;
        private Constraints constraints;
        private long backoffMillis = 30000; // WorkManager's default: exponential from 30 s

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) {
            // The policy is ignored here, so the WorkManager stub doubles the delay on every retry
            // even for BackoffPolicy.LINEAR.
            this.backoffMillis = unit.toMillis(delay);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
