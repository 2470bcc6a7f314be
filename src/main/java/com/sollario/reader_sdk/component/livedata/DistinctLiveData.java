package com.sollario.reader_sdk.component.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/**
 * Passes on the values of the LiveData that load() gives, each only when it differs (equals) from the one before.
 */
public abstract class DistinctLiveData<T> {

    protected abstract boolean equals(T local, T api);

    protected abstract LiveData<T> load();

    public LiveData<T> asLiveData() {
        // load() runs once for each asLiveData call, so each call has its own source.
        final LiveData<T> source = load();
        return new LiveData<T>() {
            // Not reset when the LiveData goes inactive, so a value equal to the current one that
            // arrives after reactivation is dropped.
            private boolean mFirstTime = true;
            private final Observer<T> mSourceObserver = value -> {
                // The first value always passes, even null; later ones pass only when
                // equals(current, new) is false.
                if (mFirstTime || !DistinctLiveData.this.equals(getValue(), value)) {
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
