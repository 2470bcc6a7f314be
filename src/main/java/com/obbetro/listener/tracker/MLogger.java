package com.obbetro.listener.tracker;

import android.util.Log;

/** The tracker's log: writes what is at or above its level. */
public class MLogger {
    public enum LogLevel { DEBUG, ERROR }

    private static final String TAG = "MListener";
    private final LogLevel level;

    MLogger(LogLevel level) {
        this.level = level;
    }

    void log(LogLevel at, String message) {
        if (at.ordinal() < level.ordinal()) return;
        if (at == LogLevel.ERROR) Log.e(TAG, message);
        else Log.d(TAG, message);
    }
}
