package com.belvilix.easynet.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Over capacity the least recently used entry goes, and the evictor sees it before it goes. */
public class LruCacheTest {

    @Test
    public void evictsLeastRecentlyAccessedAndHandsItToTheEvictor() {
        final List<String> evicted = new ArrayList<>();
        LruCache<String, Integer> cache = new LruCache<>(2, new LruCache.Evictor<String, Integer>() {
            @Override
            public void cleanup(Map.Entry<String, Integer> eldest) {
                evicted.add(eldest.getKey() + "=" + eldest.getValue());
            }
        });
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");          // "b" is now the least recently used
        cache.put("c", 3);

        assertEquals(1, evicted.size());
        assertEquals("b=2", evicted.get(0));
        assertEquals(2, cache.size());
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));
    }
}
