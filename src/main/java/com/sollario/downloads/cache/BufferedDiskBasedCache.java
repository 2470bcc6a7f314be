package com.sollario.downloads.cache;

public class BufferedDiskBasedCache {

    /** A file name for a cache key: the hash codes of the key's two halves. */
    public static String getFilenameForKey(String key) {
        int firstHalfLength = key.length() / 2;
        return String.valueOf(key.substring(0, firstHalfLength).hashCode()) + key.substring(firstHalfLength).hashCode();
    }
}
