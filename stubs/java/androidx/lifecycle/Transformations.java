// Stands in for androidx.lifecycle.Transformations (lifecycle-livedata): LiveData derived from another one.
package androidx.lifecycle;

import java.util.Objects;

public class Transformations {
    /** A LiveData that passes on the source's values, each only when it differs from the one before. */
    public static <X> LiveData<X> distinctUntilChanged(LiveData<X> source) {
        return new LiveData<X>() {
            private boolean mFirstTime = true;
            private final Observer<X> mSourceObserver = value -> {
                if (mFirstTime || !Objects.equals(getValue(), value)) {
                    mFirstTime = false;
                    setValue(value);
                }
            };

            @Override
            protected void onActive() {
                source.observeForever(mSourceObserver);
            }

            @Override
            protected void onInactive() {
                source.removeObserver(mSourceObserver);
            }
        };
    }
}
