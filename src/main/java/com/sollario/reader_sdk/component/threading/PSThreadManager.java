package com.sollario.reader_sdk.component.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reader's work off the main thread, and hands results back to it.
 */
public class PSThreadManager {

    private static PSThreadManager sInstance;

    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private final ExecutorService mSequence = Executors.newSingleThreadExecutor();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public static synchronized PSThreadManager getInstance() {
        if (sInstance == null) {
            sInstance = new PSThreadManager();
        }
        return sInstance;
    }

    public void submit(Runnable runnable) {
        submit(runnable, false);
    }

    /**
     * @param inSequence true: run after the work submitted in sequence before it (one at a time,
     *                   in order), as database writes need; false: run at once beside other work.
     */
    public void submit(Runnable runnable, boolean inSequence) {
        (inSequence ? mSequence : mPool).execute(runnable);
    }

    public void submitOnUiThread(Runnable runnable) {
        mUiHandler.post(runnable);
    }
}
