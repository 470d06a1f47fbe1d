/*
 * Caps an access-ordered map at maxSize entries and hands each evicted eldest entry to the evictor
 * before it is dropped.
 */
package com.belvilix.easynet.vpn;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache<K, V> extends LinkedHashMap<K, V> {

    public interface Evictor<K, V> {
        void cleanup(Map.Entry<K, V> eldest);
    }

    private Evictor<K, V> evictor;
    private int maxSize;

    public LruCache(int maxSize, Evictor<K, V> evictor) {
        // With access order true, a get also moves its entry to the newest end, so the least
        // recently used entry is evicted first.
        super(maxSize + 1, 1, true);

        this.maxSize = maxSize;
        this.evictor = evictor;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // For example, with maxSize 2 a third put makes size 3, so the evictor is called on the
        // eldest entry and that entry is removed.
        if (size() > maxSize) {
            evictor.cleanup(eldest);

            return true;
        }

        return false;
    }
}
