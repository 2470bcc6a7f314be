// Stand-in for androidx.work.ExistingWorkPolicy (work-runtime).
package androidx.work;

/**
 * Only REPLACE here; WorkManager also has KEEP and APPEND.
 */
public enum ExistingWorkPolicy {
    REPLACE
}
