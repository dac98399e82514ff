package com.calvodex.o365.server.cache;

/**
 * A cache space in Redis, which this server does not run: CacheUtil makes one only for
 * REDIS_CACHESPACE, which no caller passes (the HTTP front cannot), so nothing reaches its
 * members, which are unsupported.
 */
public class RedisCache implements Cache<String, Object> {

	private final String cacheSpaceName = CacheUtil.getNewCacheSpaceName();

	public String getCacheSpaceName() {
		return cacheSpaceName;
	}
}
