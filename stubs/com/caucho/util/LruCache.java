/*
 * Stand-in for the Resin application server's com.caucho.util.LruCache, used by
 * com.cytelix.xmlserver.caucho.CCache. Written for this project from its callers; it is not the
 * Resin class. A least-recently-used map of a fixed capacity.
 */
package com.caucho.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache {

  private final int capacity;
  private final LinkedHashMap map;

  public LruCache(int capacity) {
    this.capacity = capacity;
    // access order: get moves an entry to the most recently used end
    map = new LinkedHashMap(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > LruCache.this.capacity;
      }
    };
  }

  public synchronized Object get(Object key) {
    return map.get(key);
  }

  /** Returns the value the key held before, or null. */
  public synchronized Object put(Object key, Object value) {
    return map.put(key, value);
  }

  public synchronized Object remove(Object key) {
    return map.remove(key);
  }

  public synchronized void clear() {
    map.clear();
  }
}
