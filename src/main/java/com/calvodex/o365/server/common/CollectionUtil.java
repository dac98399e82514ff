/*
 * Each method builds a new collection or array from its argument; the set forms drop duplicates
 * and keep no order.
 */
package com.calvodex.o365.server.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Conversions between JSON arrays and collections.
 */
public class CollectionUtil {

	public static List jsonArrayToList(JSONArray array) {
		return new ArrayList<>(array.toList());
	}

	public static Set<String> jsonArrayToHashSet(JSONArray array) {
		Set<String> set = new HashSet<>();
		// String.valueOf turns each item into its text, so [1, "1"] gives a one-entry set.
		array.forEach(item -> set.add(String.valueOf(item)));
		return set;
	}

	public static Set<String> toSet(List<String> list) {
		return new HashSet<>(list);
	}

	public static JSONArray listToJsonArray(List list) {
		return new JSONArray(list);
	}
}
