// Stands in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime): the Lifecycle of an activity or fragment,
// moving each observer step by step (ON_CREATE, ON_START, ...) to the owner's state.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner mOwner;
    private final Map<LifecycleObserver, ObserverState> mObservers = new LinkedHashMap<>();
    private State mState = State.INITIALIZED;

    private static class ObserverState {
        final LifecycleEventObserver observer;
        State state;

        ObserverState(LifecycleObserver observer, State state) {
            this.observer = Lifecycling.lifecycleEventObserver(observer);
            this.state = state;
        }
    }

    /**
     * There is no main-thread check in this stub, while the library's registry built with this
     * constructor throws IllegalStateException when used off the main thread.
     */
    public LifecycleRegistry(LifecycleOwner owner) {
        mOwner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (mObservers.containsKey(observer)) return;
        mObservers.put(observer, new ObserverState(observer, mState == State.DESTROYED ? State.DESTROYED : State.INITIALIZED));
        sync();
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    public void setCurrentState(State state) {
        if (mState == state) return;
        mState = state;
        sync();
    }

    public void handleLifecycleEvent(Event event) {
        setCurrentState(event.getTargetState());
    }

    private void sync() {
        List<Map.Entry<LifecycleObserver, ObserverState>> entries = new ArrayList<>(mObservers.entrySet());
        Collections.reverse(entries); // down in reverse order of adding
        for (Map.Entry<LifecycleObserver, ObserverState> entry : entries) {
            ObserverState os = entry.getValue();
            while (os.state.compareTo(mState) > 0 && mObservers.get(entry.getKey()) == os) {
                Event event = Event.downFrom(os.state);
                os.state = event.getTargetState();
                os.observer.onStateChanged(mOwner, event);
            }
        }
        Collections.reverse(entries);
        for (Map.Entry<LifecycleObserver, ObserverState> entry : entries) {
            ObserverState os = entry.getValue();
            while (os.state.compareTo(mState) < 0 && mObservers.get(entry.getKey()) == os) {
                Event event = Event.upFrom(os.state);
                if (event == null) break;
                os.state = event.getTargetState();
                os.observer.onStateChanged(mOwner, event);
            }
        }
    }
}
