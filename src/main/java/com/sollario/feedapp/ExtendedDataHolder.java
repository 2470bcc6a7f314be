package com.sollario.feedapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands data too large for Intent extras from a launcher to the activity it starts.
 */
public class ExtendedDataHolder {
    private static ExtendedDataHolder ourInstance;
    private final Map<String, Object> extras = new HashMap<>();

    public static synchronized ExtendedDataHolder getInstance() {
        if (ourInstance == null) {
            ourInstance = new ExtendedDataHolder();
        }
        return ourInstance;
    }

    public void putExtra(String name, Object object) {
        extras.put(name, object);
    }

    public Object getExtra(String name) {
        return extras.get(name);
    }

    public boolean hasExtra(String name) {
        return extras.containsKey(name);
    }
}
