package com.calvodex.o365.server.cache;

/**
 * Reads the values of a cache space one by one; clearAndClose also empties the space when the
 * reader is its last user.
 */
public abstract class CacheReader<K, V> {

	public abstract V next() throws Exception;

	public abstract boolean hasNext() throws Exception;

	public abstract void close();

	public abstract void clearAndClose() throws Exception;
}
