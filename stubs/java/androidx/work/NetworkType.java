// Stand-in for androidx.work.NetworkType (work-runtime).
package androidx.work;

/**
 * Only CONNECTED here; WorkManager also has NOT_REQUIRED, UNMETERED and more.
 */
public enum NetworkType {
    CONNECTED
}
