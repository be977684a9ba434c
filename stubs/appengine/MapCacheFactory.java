/*
 * Stand-in for App Engine's memcache-backed jsr107cache factory, which only App Engine supplies:
 * its caches are kept in a map in this JVM. Registered through
 * META-INF/services/net.sf.jsr107cache.CacheFactory. Only createCache, put and get do any work.
 */
package appengine;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jsr107cache.Cache;
import net.sf.jsr107cache.CacheEntry;
import net.sf.jsr107cache.CacheFactory;
import net.sf.jsr107cache.CacheListener;
import net.sf.jsr107cache.CacheStatistics;

public class MapCacheFactory implements CacheFactory {

	public Cache createCache(Map env) {
		return new MapCache();
	}

	/**
	 * Entries stay until removed, unlike App Engine memcache, which may evict them at any time.
	 */
	@SuppressWarnings("rawtypes")
	static class MapCache extends ConcurrentHashMap implements Cache {
		private static final long serialVersionUID = 1L;

		public Map getAll(Collection keys) {
			throw new UnsupportedOperationException();
		}

		public void load(Object key) {
			throw new UnsupportedOperationException();
		}

		public void loadAll(Collection keys) {
			throw new UnsupportedOperationException();
		}

		public Object peek(Object key) {
			throw new UnsupportedOperationException();
		}

		public CacheEntry getCacheEntry(Object key) {
			throw new UnsupportedOperationException();
		}

		public CacheStatistics getCacheStatistics() {
			throw new UnsupportedOperationException();
		}

		public void evict() {
			throw new UnsupportedOperationException();
		}

		public void addListener(CacheListener listener) {
			throw new UnsupportedOperationException();
		}

		public void removeListener(CacheListener listener) {
			throw new UnsupportedOperationException();
		}
	}
}
