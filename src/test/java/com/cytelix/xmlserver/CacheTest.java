package com.cytelix.xmlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cytelix.xmlserver.caucho.CCache;
import com.cytelix.xmlserver.tomcat.TCCache;

import org.junit.Test;

/** CCache and TCCache: entries by modification time, least recently used dropped when full,
 * removed and cleared. */
public class CacheTest {

    private static void check(CacheIF cache) {
        cache.put("a", "A", 100);
        cache.put("b", "B", 100);
        assertEquals("A", cache.get("a", 100));
        assertNull("older than asked", cache.get("a", 101));
        cache.put("c", "C", 100);     // full: b is the least recently used
        assertNull(cache.get("b", 0));
        assertEquals("A", cache.get("a", 0));
        assertEquals("C", cache.get("c", 0));
        assertEquals("A", cache.remove("a"));
        assertNull(cache.get("a", 0));
        assertNull(cache.remove("a"));
        cache.clear();
        assertNull(cache.get("c", 0));
        cache.put("d", "D", 100);
        assertEquals("D", cache.get("d", 0));
    }

    @Test
    public void caucho() {
        check(new CCache(Integer.valueOf(2)));
    }

    @Test
    public void tomcat() {
        check(new TCCache(Integer.valueOf(2)));
    }
}
