/*
 * Holds values by key in a concurrent map, so threads may read and write at once. Nothing expires,
 * and entries leave only through clear or clearAll.
 */
package com.esri.arcgis.discovery.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory by key.
 */
public class InMemoryCache {
	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	public InMemoryCache() {
	}

	public Object get(String key) {
		return values.get(key);
	}

	/**
	 * ConcurrentHashMap rejects nulls, so a null key or value makes this throw
	 * NullPointerException.
	 */
	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void clear(String key) {
		values.remove(key);
	}

	public void clearAll() {
		values.clear();
	}
}
