// Stands in for androidx.room.InvalidationTracker (room-runtime): LiveData of a query that runs again (off the main
// thread, in order) whenever a committed write touched one of its tables, while it has active observers.
package androidx.room;

import androidx.lifecycle.LiveData;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvalidationTracker {
    private static final ExecutorService sQueryExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "room-query");
        thread.setDaemon(true);
        return thread;
    });

    private final Set<TrackingLiveData<?>> mActive = new CopyOnWriteArraySet<>();

    public <T> LiveData<T> createLiveData(String[] tableNames, boolean inTransaction, Callable<T> computeFunction) {
        // This stub ignores the inTransaction flag and does not check table names, while the
        // library throws IllegalArgumentException for a table it does not know.
        return new TrackingLiveData<>(tableNames, computeFunction);
    }

    void notifyTablesChanged(Set<String> tables) {
        for (TrackingLiveData<?> liveData : mActive) {
            for (String table : liveData.mTables) {
                if (tables.contains(table)) {
                    liveData.refresh();
                    break;
                }
            }
        }
    }

    private class TrackingLiveData<T> extends LiveData<T> {
        final Set<String> mTables;
        final Callable<T> mCompute;

        TrackingLiveData(String[] tables, Callable<T> compute) {
            mTables = new java.util.HashSet<>(Arrays.asList(tables));
            mCompute = compute;
        }

        void refresh() {
            sQueryExecutor.execute(() -> {
                try {
                    postValue(mCompute.call());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        protected void onActive() {
            mActive.add(this);
            refresh();
        }

        @Override
        protected void onInactive() {
            mActive.remove(this);
        }
    }
}
