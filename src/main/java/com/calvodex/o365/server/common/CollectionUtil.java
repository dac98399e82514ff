package com.calvodex.o365.server.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Conversions between JSON arrays and collections.
 */
public class CollectionUtil {

	public static List jsonArrayToList(JSONArray array) {
		return new ArrayList<>(array.toList());
	}

	public static JSONArray listToJsonArray(List list) {
		return new JSONArray(list);
	}
}
