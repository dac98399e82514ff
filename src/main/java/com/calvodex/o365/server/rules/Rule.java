package com.calvodex.o365.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A condition on a row that decides whether a child REST request runs for it: the rule's
 * conditions (RuleConstants tables), in CONDITION_INDEX order, each joined to those before it by
 * AND (CONDITION_AND true or unset) or OR. A condition compares the row's attribute (ATTRIB_NAME)
 * with its values by its CONDITION_OPERATOR (an Operator code).
 */
public class Rule {

	private final Long ruleId;
	private final List<Condition> conditions = new ArrayList<>();

	private static class Condition {
		String attribute;
		Operator operator;
		boolean and;
		List<String> values = new ArrayList<>();

		@Override
		public String toString() {
			return (and ? "AND " : "OR ") + attribute + " " + operator + " " + values;
		}
	}

	public Rule(Long ruleId) throws Exception {
		this.ruleId = ruleId;
		Persistence persistence = CommonUtil.getPersistence();
		DataObject links = persistence.get(RuleConstants.RULE_CONDITION_TABLE, new Criteria(Column.getColumn(RuleConstants.RULE_CONDITION_TABLE, RuleConstants.RULE_ID), ruleId, QueryConstants.EQUAL));
		links.sortRows(RuleConstants.RULE_CONDITION_TABLE, new SortColumn[]{new SortColumn(Column.getColumn(RuleConstants.RULE_CONDITION_TABLE, RuleConstants.CONDITION_INDEX), true)});
		Iterator<Row> rows = links.getRows(RuleConstants.RULE_CONDITION_TABLE);
		while (rows.hasNext()) {
			Row link = rows.next();
			Criteria byId = new Criteria(Column.getColumn(RuleConstants.CONDITIONS_TABLE, RuleConstants.CONDITION_ID), link.get(RuleConstants.CONDITION_ID), QueryConstants.EQUAL);
			Row row = persistence.get(RuleConstants.CONDITIONS_TABLE, byId).getFirstRow(RuleConstants.CONDITIONS_TABLE);
			Condition condition = new Condition();
			condition.attribute = (String) row.get("ATTRIB_NAME");
			condition.operator = Operator.getOperator((Integer) row.get(RuleConstants.CONDITION_OPERATOR));
			condition.and = !Boolean.FALSE.equals(link.get(RuleConstants.CONDITION_AND));
			Iterator<Row> values = persistence.get(RuleConstants.CONDITION_VALUES, new Criteria(Column.getColumn(RuleConstants.CONDITION_VALUES, RuleConstants.CONDITION_ID),
					link.get(RuleConstants.CONDITION_ID), QueryConstants.EQUAL)).getRows(RuleConstants.CONDITION_VALUES);
			while (values.hasNext()) {
				condition.values.add((String) values.next().get(RuleConstants.CONDITION_VALUE));
			}
			conditions.add(condition);
		}
	}

	/**
	 * True when the row meets the rule; a rule without conditions passes every row.
	 */
	public boolean validate(JSONObject row) {
		Boolean result = null;
		for (Condition condition : conditions) {
			boolean met = meets(row, condition);
			result = result == null ? met : condition.and ? result && met : result || met;
		}
		return result == null || result;
	}

	/**
	 * Text compares as it is, except EQUALS_IGNORE_CASE; a missing or null attribute is empty
	 * text. An operator the rules do not use is never met.
	 */
	private static boolean meets(JSONObject row, Condition condition) {
		Object raw = row.opt(condition.attribute);
		String value = raw == null || raw == JSONObject.NULL ? "" : raw.toString();
		switch (condition.operator) {
			case EQUAL:
			case IN:
				return condition.values.contains(value);
			case NOT_EQUAL:
			case NOT_IN:
				return !condition.values.contains(value);
			case EQUALS_IGNORE_CASE:
				return condition.values.stream().anyMatch(value::equalsIgnoreCase);
			case CONTAINS:
				return condition.values.stream().anyMatch(value::contains);
			case NOT_CONTAINS:
				return condition.values.stream().noneMatch(value::contains);
			case STARTS_WITH:
				return condition.values.stream().anyMatch(value::startsWith);
			case ENDS_WITH:
				return condition.values.stream().anyMatch(value::endsWith);
			case IS_EMPTY:
				return value.isEmpty();
			case IS_NOT_EMPTY:
				return !value.isEmpty();
			default:
				return false;
		}
	}

	@Override
	public String toString() {
		return "Rule " + ruleId + " " + conditions;
	}
}
