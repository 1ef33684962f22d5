package com.esri.arcgis.discovery.util.cache;

import java.util.concurrent.Callable;

/**
 * Reads values through a cache: a value not in it is loaded and kept.
 */
public class CacheHelper {
	private final InMemoryCache cache;

	public CacheHelper(InMemoryCache cache) {
		this.cache = cache;
	}

	public InMemoryCache getCache() {
		return cache;
	}

	/**
	 * @return the cached value of the key, or the loader's, which is then cached unless it is {@code null}
	 */
	public Object passThruCache(String key, Callable<?> loader) throws Exception {
		// A null loader result is not cached, so the loader runs again on the next call.
		Object value = cache.get(key);
		if (value == null) {
			value = loader.call();
			if (value != null) {
				cache.put(key, value);
			}
		}
		return value;
	}
}
