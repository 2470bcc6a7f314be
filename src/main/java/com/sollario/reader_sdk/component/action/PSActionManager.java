/*
 * Delivers actions to registered IActionListener observers on the main thread, in the order they
 * were added. Each observer is stored with an enabled flag: it starts enabled, enableObserver and
 * disableObserver toggle it, and notify skips a disabled observer unless the action is forced. The
 * map is guarded by its own lock, and notify iterates a copy, so handlers may add or remove
 * observers.
 */
package com.sollario.reader_sdk.component.action;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PSActionManager implements IActionManager {

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    // Observers in the order they were added, with whether each is enabled
    private final Map<IActionListener, Boolean> mObservers = new LinkedHashMap<>();

    /**
     * Hands the action to the observers on the main thread.
     */
    @Override
    public void notify(final Action action) {
        if (action == null) {
            return;
        }
        // A call from another thread is re-posted to the main looper, so a background notify
        // returns before any observer has run.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mUiHandler.post(() -> notify(action));
            return;
        }
        ArrayList<Map.Entry<IActionListener, Boolean>> observers;
        synchronized (mObservers) {
            // Iterating a copy lets a handler call addObserver or removeObserver without a
            // ConcurrentModificationException.
            observers = new ArrayList<>(mObservers.entrySet());
        }
        for (Map.Entry<IActionListener, Boolean> observer : observers) {
            if (observer.getValue() || action.isForceNotify()) {
                try {
                    observer.getKey().handleAction(action);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void addObserver(IActionListener listener) {
        synchronized (mObservers) {
            // Null and duplicate listeners are ignored, so a re-added listener keeps its current
            // enabled state.
            if (listener != null && !mObservers.containsKey(listener)) {
                mObservers.put(listener, true);
            }
        }
    }

    @Override
    public void removeObserver(IActionListener listener) {
        synchronized (mObservers) {
            mObservers.remove(listener);
        }
    }

    @Override
    public void enableObserver(IActionListener listener) {
        setEnabled(listener, true);
    }

    @Override
    public void disableObserver(IActionListener listener) {
        setEnabled(listener, false);
    }

    private void setEnabled(IActionListener listener, boolean enabled) {
        synchronized (mObservers) {
            if (mObservers.containsKey(listener)) {
                mObservers.put(listener, enabled);
            }
        }
    }

    @Override
    public void handleNotSupported(Activity activity, Action action) {
        if (activity != null) {
            PSUtils.displayToast(activity, activity.getString(R.string.reader_action_notSupported));
        }
    }
}
