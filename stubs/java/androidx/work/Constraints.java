// Stand-in for androidx.work.Constraints (work-runtime): what a request needs before its Worker runs.
package androidx.work;

public final class Constraints {
    private final NetworkType requiredNetworkType;

    Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    public static final class Builder {
        /**
         * If never set, this stays null here, while WorkManager's builder starts at NOT_REQUIRED.
         */
        private NetworkType networkType;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(networkType);
        }
    }
}
