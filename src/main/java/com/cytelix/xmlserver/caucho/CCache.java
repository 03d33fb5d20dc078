/*
 * Stores values in a Caucho LruCache, each paired with the modification time supplied when it was
 * put. A lookup passes the time its caller needs, and a stored value is returned only if it is at
 * least that new. Otherwise the caller gets null, as it does for a missing key.
 */
package com.cytelix.xmlserver.caucho;

import com.caucho.util.LruCache;
import com.cytelix.xmlserver.CacheIF;
import com.cytelix.xmlserver.Logger;

public class CCache implements CacheIF {
	
	public CCache(Integer initialCapacity) {
		cache = new LruCache(initialCapacity);
	}
	
	public Object get(Object key, long modifTime) {
		if (Logger.enable(5)) {
			Logger.log("CCache.get for key "+key+" and mod. time "+modifTime+" from cache "+cache);
		}
		Entry entry = (Entry)cache.get(key);
		if (Logger.enable(5)) {
			if (entry!=null)
				Logger.log("Got entry with modification time "+entry.modifTime);
			else
				Logger.log("Got null");
		}
		// An entry stored with time 150 is returned for a request with time 120 or 150, but a
		// request with time 200 gets null and the stale entry stays cached.
		return (entry!=null && entry.modifTime>=modifTime? entry.value:null);
	}
	
	public Object put(Object key, Object value, long modifTime) {
		Entry entry = new Entry(value, modifTime);
		// A second put for the same key replaces the earlier entry together with its time.
		cache.put(key, entry);
		return value;
	}
	
	public Object remove(Object key) {
		Entry entry = (Entry)cache.remove(key);
		// Callers get back the bare value, never the Entry wrapper.
		return (entry!=null? entry.value:null);
	}
	
	public void clear() {
		cache.clear();
	}

	/**
	 * Pairs a cached value with the time it was current; get compares this time to the caller's
	 * time.
	 */
	class Entry {
		
		Entry(Object value, long modifTime) {
			this.value = value;
			this.modifTime = modifTime;
		}
		
		Object value;
		
		long modifTime;
		
	}
	
	private LruCache cache;
	
}
