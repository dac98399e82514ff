package com.calvodex.o365.server.cache;

/**
 * The cache kept in the database: CacheUtil hands it out only for DATABASE_CACHE, which no caller
 * passes (the HTTP front cannot), so nothing reaches its members, which are unsupported.
 */
public class DatabaseCache implements Cache<String, Object> {

	private static final DatabaseCache INSTANCE = new DatabaseCache();

	public static Cache getInstance() {
		return INSTANCE;
	}
}
