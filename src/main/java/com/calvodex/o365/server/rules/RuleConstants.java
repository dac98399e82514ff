/*
 * Holds the string keys used for rule storage: four O365-prefixed table names and the column names
 * for rules, conditions and their values, alongside whatever CommonConstants provides through
 * inheritance.
 */
package com.calvodex.o365.server.rules;

import com.calvodex.o365.server.common.CommonConstants;

public class RuleConstants extends CommonConstants {
	/**
	 * Column keys equal their own constant names, e.g. RULE_ID is "RULE_ID". Table names instead
	 * carry the O365 prefix, e.g. RULES_TABLE is "O365Rules".
	 */
	public static final String RULE_ID = "RULE_ID";
	public static final String RULES_TABLE = "O365Rules";
	public static final String RULE_NAME = "RULE_NAME";
	public static final String CONDITIONS_TABLE = "O365Conditions";
	public static final String RULE_CONDITION_TABLE = "O365RuleConditions";
	public static final String CONDITION_VALUES = "O365ConditionValues";
	public static final String CONDITION_OPERATOR = "CONDITION_OPERATOR";
	public static final String CONDITION_ID = "CONDITION_ID";
	public static final String CONDITION_VALUE = "CONDITION_VALUE";
	public static final String CONDITION_VALUE_TYPE = "CONDITION_VALUE_TYPE";
	public static final String CONDITION_INDEX = "CONDITION_INDEX";	
	public static final String CONDITION_AND = "CONDITION_AND";
	public static final String RULE_DISPLAY_NAME = "RULE_DISPLAY_NAME";
	public static final String RULE_DESCRIPTION = "RULE_DESCRIPTION";
	public static final String RULE_CONDITION_INDEX_PATTERN = "RULE_CONDITION_INDEX_PATTERN";
	public static final String RULE_TYPE = "RULE_TYPE";	
	public static final String DELETE_ALLOWED="DELETE_ALLOWED";	
}
