package com.cytelix.xmlserver.tomcat;

import com.cytelix.xmlserver.CacheIF;
import com.cytelix.xmlserver.Logger;

import org.apache.tomcat.util.collections.LRUCache;

/**
 * Class implementing simple cache using tomcat LRUCache A wrapper may be necessary to 
 * abstract base tomcat LRUCache class from XMLServer interface 
 *
 */

public class TCCache implements CacheIF
{
    private LRUCache cache;
    private int cacheSize;

    /**
     * Constructor gets cache size as a parameter
     *
     */
    public TCCache(Integer size) {
	cacheSize = size.intValue();
	cache = new LRUCache(cacheSize);
    }


    /**
     * Gets cached object if modification time of cached object is >= file modif. time
     *
     * @param key key under which cached object is saved
     * @param modificationTime file modification time
     * @return cached object or null if modification time of cached object is < file 
     * modification time or no cache is available for the specified key
     */
    public Object get(final Object key, final long modificationTime)
    {
          /* some logging */
       if (Logger.enable(5)) {
	   Logger.log("TCCache.get for key " + key + " and mod. time " + 
		      modificationTime + " from cache " + cache);
       }
       
       Entry entry = (Entry) cache.get(key);
       
       if (Logger.enable(5)) {
	   if ( entry != null ) {
	       Logger.log("Got entry with modification time " + entry.modifTime);
	   } else {
	       Logger.log("Got null");
	   }
       }
       
       if ( (entry != null ) &&  (entry.modifTime >= modificationTime)) {
	   return entry.value;
       } else {
	   return null;
       }
           
    }	// get(Object key, long modificationTime)

    /**
     * Add new entry to cache 
     *
     * @param key key under which cached object is saved
     * @param value object to save in cache
     * @param modificationTime modification time to save together with the cached object
     * @return the cached value
     */
    public Object put(final Object key, final Object value, final long modificationTime) {
	Entry entry = new Entry(value, modificationTime);
	cache.put(key, entry);
	return value;
    }

    /**
     * Removes an item from the cache
     *
     * @param key key of the object to be removed from the cache
     * @return  removed object or null if no object was associated with the given key
     */
    public Object remove(Object key) {
	// LRUCache.remove returns its own node and keeps the key, so the entry is emptied instead
	Entry curEntry = (Entry) cache.get(key);
	if (curEntry != null) cache.put(key, null);
	return (curEntry != null) ? curEntry.value : null;
    }

    /**
     * Clears the entire cache
     */
    public void clear() { cache = new LRUCache(cacheSize); }

    /**
     * An entry in the cache
     */
    class Entry {
	Object value;
	long modifTime;
	Entry(Object value, long modifTime) 
	{ 
	    this.value = value; 
	    this.modifTime = modifTime; 
	}
    } 		//	class Entry
}	// class TCCache
