package com.cytelix.xmlserver;

/**
 * A generic cache interface that can be used by XMldb classes.
 */

public interface CacheIF {

  /**
   * Get cache entry.
   * Retrieve object with specified key.
   * If an entry exists for the specified key but is older than
   * the cache refresh time, this method should return null.
   * @param  key     key object
   * @param  refresh time that a cached entry is considered valid
   * @return cached object
   */
  Object get(Object key, long refresh);

  /**
   * Set cache entry.
   * Add an object to the cache using the specified key.
   * A null return is normal, but if an old cache entry exists, this method
   * should return that.
   * @param  key     key object
   * @param  content object to cache
   * @return previous object cached under this key, if any
   */
  Object put(Object key, Object content, long refresh);

  /**
   * Remove cache entry.
   * Remove an object from the cache using the specified key.
   * @param  key     key object
   * @return object removed
   */
  Object remove(Object key);

  /**
   * Clear the cache.
   */
  void clear();
}
