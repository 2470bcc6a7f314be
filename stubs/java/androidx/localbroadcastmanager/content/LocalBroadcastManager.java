// Stands in for androidx.localbroadcastmanager.content.LocalBroadcastManager: broadcasts within the app, delivered on
// the main looper to the registered receivers whose IntentFilter matches.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;
    private final Context mAppContext;
    private final Map<BroadcastReceiver, List<IntentFilter>> mReceivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    /** One per application (a new application, as each Robolectric test has, gets a new one). */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // This stub builds a new instance whenever the application context differs, unlike the
        // library, which keeps the first one it builds for the rest of the process.
        if (sInstance == null || sInstance.mAppContext != appContext) sInstance = new LocalBroadcastManager(appContext);
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : mReceivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        matched.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (matched.isEmpty()) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (BroadcastReceiver receiver : matched) {
                boolean registered;
                synchronized (this) {
                    registered = mReceivers.containsKey(receiver);
                }
                if (registered) receiver.onReceive(mAppContext, intent);
            }
        });
        return true;
    }
}
