package com.calvodex.o365.server.rules;

/**
 * Callbacks for both outcomes of a rule's condition.
 */
public interface RuleAction {

	/**
	 * This method will be called when the condition is true
	 */
	void whenSuccess();
	
	/**
	 * This method will be called when the condition is false
	 */
	void whenFailure();
}
