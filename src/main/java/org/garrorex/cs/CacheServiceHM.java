/*
 * Keeps key-value pairs in one HashMap, with put and get synchronized on the instance so threads
 * sharing it see each other's writes.
 */
package org.garrorex.cs;

import java.util.HashMap;
import java.util.Map;

import org.garrorex.CacheService;

/**
 * Agent-side cache service kept in a HashMap.
 */
public class CacheServiceHM implements CacheService {
	private final Map<Object, Object> cache = new HashMap<Object, Object>();

	public synchronized void put(final Object key, final Object value) {
		cache.put(key, value);
	}

	public synchronized Object get(final Object key) {
		// Null here means either no entry or a stored null value.
		return cache.get(key);
	}
}
