/*
 * Static helpers on one private SharedPreferences file, each call reaching it through the
 * application context of ReaderManager.getInstance().
 */
package com.sollario.reader_sdk.component.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.util.Consts;

/**
 * The reader's own preferences (Consts.INTERNAL_PREFERENCES), such as the page last read.
 */
public class ReaderPreferences {

    public static SharedPreferences getInternalPrefs() {
        return ReaderManager.getInstance().getApplicationContext()
                .getSharedPreferences(Consts.INTERNAL_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void addInternalPref(String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // failed write is not reported to the caller.
        getInternalPrefs().edit().putInt(key, value).apply();
    }

    public static void removeInternalPref(String key) {
        getInternalPrefs().edit().remove(key).apply();
    }
}
