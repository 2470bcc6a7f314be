// Stand-in for androidx.work.BackoffPolicy (work-runtime).
package androidx.work;

/**
 * Only EXPONENTIAL here; WorkManager also has LINEAR.
 */
public enum BackoffPolicy {
    EXPONENTIAL
}
