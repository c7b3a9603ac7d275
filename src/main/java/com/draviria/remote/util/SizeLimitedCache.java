/*
 * Wraps LruCache under other names: getBitmap and putBitmap fetch and store, evict removes one
 * key, setMaxSize resizes and may evict at once, and clear empties the cache.
 */
package com.draviria.remote.util;

import android.util.LruCache;

/**
 * A cache that holds entries up to a total size, dropping the least recently used first.
 * Subclasses give each entry's size by overriding {@link #sizeOf(Object, Object)}.
 */
public class SizeLimitedCache extends LruCache<Object, Object> {

    public SizeLimitedCache(int maxSize) {
        // Without a sizeOf override every entry counts as 1, so maxSize then means a number of
        // entries.
        super(maxSize);
    }

    public Object getBitmap(Object key) {
        return get(key);
    }

    public void putBitmap(Object key, Object value) {
        put(key, value);
    }

    public void evict(Object key) {
        remove(key);
    }

    public int getMaxSize() {
        return maxSize();
    }

    public void setMaxSize(int maxSize) {
        resize(maxSize);
    }

    public void clear() {
        evictAll();
    }
}
