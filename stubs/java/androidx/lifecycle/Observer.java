// Stands in for androidx.lifecycle.Observer (lifecycle-livedata-core): what a LiveData hands its values to.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
