/*
 * Stores cache objects in an Ehcache cache that has a heap tier and a persistent disk tier. One
 * static PersistentCacheManager, rooted at the product directory plus "cache", is created on first
 * construction and shared by every instance. Each instance uses the Ehcache cache named after its
 * cache space name. Construction must set the configuration, then initialise the manager, then the
 * cache, because initCache reads both.
 */
package com.calvodex.o365.server.cache;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.util.FileUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;

public class DiskCache extends CacheSpace<String, AbstractCacheObject> {

	static PersistentCacheManager cacheManager;
	protected org.ehcache.Cache cache;

	public DiskCache(String cacheSpace, CacheConfiguration cacheConfiguration) throws Exception {
		super(cacheSpace, CacheUtil.CacheType.INDEXED_DISK_CACHESPACE);
		this.cacheConfiguration = cacheConfiguration;
		initCacheManager();
		initCache();
	}

	public DiskCache(CacheConfiguration cacheConfiguration) throws Exception {
		// The default name comes from the current time in milliseconds, so two instances made in
		// the same millisecond share one Ehcache cache.
		this("DiskCache_" + System.currentTimeMillis(), cacheConfiguration);
	}

	public void initCache(){
			// Reuses a cache of this name already held by the shared manager; one is created only
			// when it is absent.
			cache = cacheManager.getCache(cacheSpaceName, cacheConfiguration.getKeyClass(), cacheConfiguration.getValueClass());
			if(cache == null) {
				cache = cacheManager.createCache(cacheSpaceName,
						CacheConfigurationBuilder.newCacheConfigurationBuilder(cacheConfiguration.getKeyClass(), cacheConfiguration.getValueClass(),
								ResourcePoolsBuilder.heap(cacheConfiguration.getMaxEntriesInHeap()).disk(cacheConfiguration.getMaxMemoryInMB(), MemoryUnit.MB, true)));
		}
	}

	@Override
	public AbstractCacheObject get(String key) throws Exception {
		return (AbstractCacheObject) cache.get(key);
	}

	@Override
	public Map<String, AbstractCacheObject> get() throws Exception {
		return null;
	}

	@Override
	public Map<String, AbstractCacheObject> get(List<String> keys) throws Exception {
		return null;
	}

	@Override
	public void set(String key, AbstractCacheObject value) throws Exception {
		cache.put(key, value);
	}

	@Override
	public void set(Map<String, AbstractCacheObject> map) throws Exception {

	}

	@Override
	public String put(AbstractCacheObject value) throws Exception {
		return null;
	}

	@Override
	public Map<String, AbstractCacheObject> put(List<AbstractCacheObject> values) throws Exception {
		return null;
	}

	@Override
	public boolean isPresent(String key) throws Exception {
		return cache.containsKey(key);
	}

	@Override
	public boolean isValid(String key) throws Exception {
		// Validity is the same check as presence, so any stored key counts as valid.
		return cache.containsKey(key);
	}

	@Override
	public void delete(String key) throws Exception {
		cache.remove(key);
	}

	@Override
	public void delete(List<String> keys) throws Exception {
		// Converted to a set because Ehcache removeAll takes a Set.
		Set<String> stringSet = CollectionUtil.toSet(keys);
		cache.removeAll(stringSet);
	}

	@Override
	public void delete() throws Exception {
		cache.clear();
	}

	@Override
	public void validate(String key) throws Exception {

	}

	@Override
	public void validate(List<String> keys) throws Exception {

	}

	@Override
	public void invalidate(String key) throws Exception {
		delete(key);
	}

	@Override
	public void invalidate(List<String> keys) throws Exception {
		delete(keys);
	}

	@Override
	public CacheReader getCacheReader() throws Exception {
		// Walks the live Ehcache entries and yields only their values; close and clearAndClose
		// release nothing.
		Iterator iterator = cache.iterator();
		return new CacheReader<String, AbstractCacheObject>() {
			@Override
			public AbstractCacheObject next() throws Exception {
				return (AbstractCacheObject) ((org.ehcache.Cache.Entry) iterator.next()).getValue();
			}

			@Override
			public boolean hasNext() throws Exception {
				return iterator.hasNext();
			}
			@Override
			public void close() {

			}

			@Override
			public void clearAndClose() throws Exception{

			}
		};
	}

	@Override
	protected void clearCache() throws Exception {
		// Removes the named cache from the shared manager, including its persisted data; the cache
		// field still refers to it afterwards.
		cacheManager.destroyCache(cacheSpaceName);
	}

	private static synchronized void initCacheManager() throws Exception {
		// Runs once per process; the directory is made before the manager is built over it.
		if (cacheManager == null) {
			String cacheDir = ProductHandler.getMMPDirectory() + "cache";
			FileUtil.checkAndMakeDirectory(cacheDir);
			cacheManager = (PersistentCacheManager) CacheManagerBuilder.newCacheManagerBuilder()
							.with(CacheManagerBuilder.persistence(cacheDir))
							.build();
			cacheManager.init();
		}
	}

}
