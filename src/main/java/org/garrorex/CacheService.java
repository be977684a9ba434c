/*
 * Object-keyed put and get store that agents reach through getCacheService().
 */
package org.garrorex;

public interface CacheService {
	public void put(Object key, Object value);
	
	public Object get(Object key);
}
