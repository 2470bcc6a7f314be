// Stands in for androidx.lifecycle.LiveData (lifecycle-livedata-core): holds a value and hands each new one, on the
// main thread, to its active observers (those whose owner is started, and the forever ones).
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();
    private final Object mLock = new Object();
    private final Map<Observer<? super T>, ObserverWrapper> mObservers = new LinkedHashMap<>();
    private Object mData;
    private Object mPendingData = NOT_SET;
    private int mVersion;
    private int mActiveCount;

    public LiveData(T value) {
        mData = value;
        mVersion = 0;
    }

    public LiveData() {
        mData = NOT_SET;
        mVersion = -1;
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        BoundObserver wrapper = new BoundObserver(owner, observer);
        ObserverWrapper existing = mObservers.putIfAbsent(observer, wrapper);
        if (existing != null && !existing.isAttachedTo(owner)) {
            throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
        }
        if (existing == null) owner.getLifecycle().addObserver(wrapper);
    }

    public void observeForever(Observer<? super T> observer) {
        ObserverWrapper wrapper = new ObserverWrapper(observer);
        ObserverWrapper existing = mObservers.putIfAbsent(observer, wrapper);
        if (existing instanceof BoundObserver) {
            throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
        }
        if (existing == null) wrapper.activeStateChanged(true);
    }

    public void removeObserver(Observer<? super T> observer) {
        ObserverWrapper removed = mObservers.remove(observer);
        if (removed == null) return;
        removed.detachObserver();
        removed.activeStateChanged(false);
    }

    public void removeObservers(LifecycleOwner owner) {
        for (Map.Entry<Observer<? super T>, ObserverWrapper> entry : new ArrayList<>(mObservers.entrySet())) {
            if (entry.getValue().isAttachedTo(owner)) removeObserver(entry.getKey());
        }
    }

    protected void postValue(T value) {
        boolean post;
        synchronized (mLock) {
            post = mPendingData == NOT_SET;
            mPendingData = value;
        }
        if (!post) return;
        // This stub always posts to the main looper, so a swapped task executor such as
        // InstantTaskExecutorRule does not make the value arrive at once, as it does with the
        // library.
        new Handler(Looper.getMainLooper()).post(() -> {
            Object newValue;
            synchronized (mLock) {
                newValue = mPendingData;
                mPendingData = NOT_SET;
            }
            setValue((T) newValue);
        });
    }

    /**
     * There is no main-thread check in this stub, while the library's setValue, observe,
     * observeForever and removeObserver throw IllegalStateException off the main thread.
     */
    protected void setValue(T value) {
        mVersion++;
        mData = value;
        for (ObserverWrapper wrapper : new ArrayList<>(mObservers.values())) considerNotify(wrapper);
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        Object data = mData;
        return data != NOT_SET ? (T) data : null;
    }

    public boolean hasObservers() {
        return !mObservers.isEmpty();
    }

    public boolean hasActiveObservers() {
        return mActiveCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    @SuppressWarnings("unchecked")
    private void considerNotify(ObserverWrapper wrapper) {
        if (!wrapper.mActive) return;
        if (!wrapper.shouldBeActive()) {
            wrapper.activeStateChanged(false);
            return;
        }
        if (wrapper.mLastVersion >= mVersion) return;
        wrapper.mLastVersion = mVersion;
        wrapper.mObserver.onChanged((T) mData);
    }

    private class ObserverWrapper {
        final Observer<? super T> mObserver;
        boolean mActive;
        int mLastVersion = -1;

        ObserverWrapper(Observer<? super T> observer) {
            mObserver = observer;
        }

        boolean shouldBeActive() {
            return true;
        }

        boolean isAttachedTo(LifecycleOwner owner) {
            return false;
        }

        void detachObserver() {
        }

        void activeStateChanged(boolean active) {
            if (active == mActive) return;
            mActive = active;
            int before = mActiveCount;
            mActiveCount += active ? 1 : -1;
            if (before == 0 && mActiveCount > 0) onActive();
            if (before > 0 && mActiveCount == 0) onInactive();
            if (mActive) considerNotify(this);
        }
    }

    private class BoundObserver extends ObserverWrapper implements LifecycleEventObserver {
        final LifecycleOwner mOwner;

        BoundObserver(LifecycleOwner owner, Observer<? super T> observer) {
            super(observer);
            mOwner = owner;
        }

        @Override
        boolean shouldBeActive() {
            return mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
                return;
            }
            activeStateChanged(shouldBeActive());
        }

        @Override
        boolean isAttachedTo(LifecycleOwner owner) {
            return mOwner == owner;
        }

        @Override
        void detachObserver() {
            mOwner.getLifecycle().removeObserver(this);
        }
    }
}
