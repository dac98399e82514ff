package com.calvodex.o365.server.cache.objects;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A value of a cache space: named values, kept on disk by serialization.
 */
public abstract class AbstractCacheObject implements Serializable {

	protected final HashMap<String, Object> values = new HashMap<>();

	public Object get(String name) {
		return values.get(name);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}
}
