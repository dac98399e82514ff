/*
 * Declares keyed reads, writes, deletes and validity checks, each for one key, a list of keys or
 * the whole cache, and gives every member a default body that throws
 * UnsupportedOperationException. An implementation overrides only the operations it backs. A
 * caller that reaches any other operation fails at run time, not at compile time. Of the shown
 * kinds, DatabaseCache and RedisCache override none.
 */
package com.calvodex.o365.server.cache;

import java.util.List;
import java.util.Map;

/**
 * A cache of values by key. A kind of cache serves the members it overrides; the others are
 * unsupported.
 */
public interface Cache<K, V> {

	default V get(K key) throws Exception {
		// Every default body throws this same unchecked exception. The throws Exception clause
		// lets an override raise checked failures from its store.
		throw new UnsupportedOperationException();
	}

	default Map<K, V> get() throws Exception {
		throw new UnsupportedOperationException();
	}

	default Map<K, V> get(List<K> keys) throws Exception {
		throw new UnsupportedOperationException();
	}

	default void set(K key, V value) throws Exception {
		throw new UnsupportedOperationException();
	}

	default void set(Map<K, V> map) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stores the value under a key of the cache's own, which it returns.
	 */
	default K put(V value) throws Exception {
		throw new UnsupportedOperationException();
	}

	default Map<K, V> put(List<V> values) throws Exception {
		throw new UnsupportedOperationException();
	}

	default boolean isPresent(K key) throws Exception {
		throw new UnsupportedOperationException();
	}

	default boolean isValid(K key) throws Exception {
		throw new UnsupportedOperationException();
	}

	default void delete(K key) throws Exception {
		throw new UnsupportedOperationException();
	}

	default void delete(List<K> keys) throws Exception {
		throw new UnsupportedOperationException();
	}

	default void delete() throws Exception {
		throw new UnsupportedOperationException();
	}

	default void validate(K key) throws Exception {
		throw new UnsupportedOperationException();
	}

	default void validate(List<K> keys) throws Exception {
		throw new UnsupportedOperationException();
	}

	default void invalidate(K key) throws Exception {
		throw new UnsupportedOperationException();
	}

	default void invalidate(List<K> keys) throws Exception {
		throw new UnsupportedOperationException();
	}
}
