// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.SequenceGenerator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceGeneratorRepository {
	private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

	/**
	 * The generator of the sequence of that name (as in UniqueValueGeneration.getGeneratorName()).
	 */
	public static SequenceGenerator get(String name) {
		return GENERATORS.computeIfAbsent(name, SequenceGenerator::new);
	}
}
