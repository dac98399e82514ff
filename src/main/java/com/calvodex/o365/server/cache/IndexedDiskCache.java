package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.cache.objects.AbstractCacheObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A disk cache whose values are stored under the keys 0, 1, 2… (its key class is Integer) and
 * found by their index: an index value (such as a recipient's GUID) maps to the key of its value,
 * the index being spread over the configuration's buckets. The String key of get is an index
 * value.
 */
public class IndexedDiskCache extends DiskCache {

	private final Map<String, Integer>[] buckets;
	private final AtomicInteger nextKey = new AtomicInteger();

	public IndexedDiskCache(String cacheSpace, CacheConfiguration cacheConfiguration) throws Exception {
		super(cacheSpace, cacheConfiguration);
		buckets = new Map[cacheConfiguration.getMaxBuckets()];
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = new ConcurrentHashMap<>();
		}
		// A space of this name that an earlier run left on disk starts empty, as its index is gone.
		cache.clear();
	}

	private Map<String, Integer> bucket(String indexValue) {
		return buckets[Math.floorMod(indexValue.hashCode(), buckets.length)];
	}

	/**
	 * Finds the value stored under the key (put's answer) by the index value too.
	 */
	public void index(String indexValue, String key) {
		bucket(indexValue).put(indexValue, Integer.valueOf(key));
	}

	public void removeIndex(String indexValue) {
		bucket(indexValue).remove(indexValue);
	}

	/**
	 * The key of the value the index value (may be null) finds, or null.
	 */
	public String keyOf(String indexValue) {
		Integer key = indexValue == null ? null : bucket(indexValue).get(indexValue);
		return key == null ? null : key.toString();
	}

	@Override
	public AbstractCacheObject get(String indexValue) throws Exception {
		String key = keyOf(indexValue);
		return key == null ? null : (AbstractCacheObject) cache.get(Integer.valueOf(key));
	}

	@Override
	public String put(AbstractCacheObject value) throws Exception {
		int key = nextKey.getAndIncrement();
		cache.put(key, value);
		return String.valueOf(key);
	}

	/**
	 * Stores the value under the key of an earlier put, in place of the one there.
	 */
	public void replace(String key, AbstractCacheObject value) {
		cache.put(Integer.valueOf(key), value);
	}

	/**
	 * Its close ends the reader's session; clearAndClose then clears the space, which fails while
	 * another reader is open.
	 */
	@Override
	public CacheReader getCacheReader() throws Exception {
		CacheReader<String, AbstractCacheObject> reader = super.getCacheReader();
		return new CacheReader<String, AbstractCacheObject>() {
			@Override
			public AbstractCacheObject next() throws Exception {
				return reader.next();
			}

			@Override
			public boolean hasNext() throws Exception {
				return reader.hasNext();
			}

			@Override
			public void close() {
				closeCacheConnection();
			}

			@Override
			public void clearAndClose() throws Exception {
				closeCacheConnection();
				clearCacheSpace();
			}
		};
	}
}
