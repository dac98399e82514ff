// Stand-in for the maker's persistence framework, written from its callers.
package com.adventnet.db.persistence.metadata;

/**
 * A column filled from a sequence (its default is nextval('<generator>')).
 */
public class UniqueValueGeneration {
	private final String generatorName;

	public UniqueValueGeneration(String generatorName) {
		this.generatorName = generatorName;
	}

	public String getGeneratorName() {
		return generatorName;
	}
}
