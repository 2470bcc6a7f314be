/*
 * Keeps one process-wide map from string key to object, reached through getInstance, which the
 * courier uses as storage between a save and the matching obtain. Each operation catches and
 * prints its own exceptions instead of throwing them.
 */
package com.sollario.reader_sdk.component.content;

import java.util.HashMap;

public class PSDataHolder {
    private static PSDataHolder psDataHolder = null;
    private HashMap<String, Object> mDataBase;

    public PSDataHolder() {
        try {
            mDataBase = new HashMap<>();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void saveData(String transitionFlag, Object obj) {
        try {
            // Whether or not the key was present, the map ends up holding only the new object for
            // it.
            if (mDataBase.containsKey(transitionFlag)) {
                mDataBase.remove(transitionFlag);
            }
            mDataBase.put(transitionFlag, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object getData(String transitionFlag) {
        try {
            // A key stored with a null value and a key that is absent both give null.
            if (mDataBase.containsKey(transitionFlag)) {
                return mDataBase.get(transitionFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void removeData(String transitionFlag) {
        try {
            if (mDataBase.containsKey(transitionFlag)) {
                mDataBase.remove(transitionFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void emptyTheVaults() {
        try {
            // Replaces the map instead of clearing it, so every stored entry is gone afterwards.
            mDataBase = new HashMap<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PSDataHolder getInstance() {
        // Created on first call; later calls return that same instance.
        if (psDataHolder == null) {
            psDataHolder = new PSDataHolder();
        }
        return psDataHolder;
    }
}
