package com.calvodex.o365.server.common;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's JSON helpers.
 */
public class JSONUtil {

	/**
	 * Null for a null or blank text; a text that is not a JSON object throws JSONException.
	 */
	public static JSONObject parseToJSONObject(String text) {
		return text == null || text.isBlank() ? null : new JSONObject(text);
	}

	/**
	 * Null for a null or blank text; a text that is not a JSON array throws JSONException.
	 */
	public static JSONArray parseToJSONArray(String text) {
		return text == null || text.isBlank() ? null : new JSONArray(text);
	}

	/**
	 * Appends the items of add to base and returns base.
	 */
	public static JSONArray appendJSONArray(JSONArray base, JSONArray add) {
		for (int i = 0; i < add.length(); i++) {
			base.put(add.get(i));
		}
		return base;
	}

	/**
	 * A deep copy of the object.
	 */
	public static JSONObject clone(JSONObject object) {
		return new JSONObject(object.toString());
	}

	/**
	 * Removes the first item equal to element from the array itself, or every such item when all
	 * is true.
	 */
	public static void removeElementFromArray(JSONArray array, Object element, boolean all) {
		for (int i = 0; i < array.length(); i++) {
			if (array.get(i).equals(element)) {
				array.remove(i--);
				if (!all) {
					return;
				}
			}
		}
	}

	/**
	 * The object in the first of the files that is there and not empty; null when none is.
	 */
	public static JSONObject readFirstFile(String... paths) {
		for (String path : paths) {
			File file = new File(path);
			if (file.length() > 0) {
				try {
					return new JSONObject(Files.readString(file.toPath()));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Checks each key of data against its schema among the properties: the property of that name,
	 * else a property "regex&lt;pattern&gt;" whose pattern matches the whole key; a key with no
	 * schema passes. Each required key must be there. A failure throws an Exception whose message
	 * names the path and key.
	 */
	public static void objectSchemaValidation(JSONObject properties, JSONObject data, JSONArray required) throws Exception {
		objectSchemaValidation(properties, data, required, "");
	}

	static void objectSchemaValidation(JSONObject properties, JSONObject data, JSONArray required, String path) throws Exception {
		for (int i = 0; required != null && i < required.length(); i++) {
			if (!data.has(required.getString(i))) {
				throw new Exception(path + (path.isEmpty() ? "" : ": ") + "required key " + required.getString(i) + " is missing");
			}
		}
		for (String key : data.keySet()) {
			JSONObject schema = properties.optJSONObject(key);
			for (String name : properties.keySet()) {
				if (schema == null && name.startsWith("regex") && key.matches(name.substring("regex".length()))) {
					schema = properties.getJSONObject(name);
				}
			}
			if (schema != null) {
				validate(schema, data.get(key), path.isEmpty() ? key : path + "." + key);
			}
		}
	}

	/**
	 * Checks each item of data against the item schema, and that no two items have the same
	 * values of the unique keys.
	 */
	public static void arraySchemaValidation(JSONObject itemSchema, JSONArray data, String path, JSONArray uniqueKeys) throws Exception {
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < data.length(); i++) {
			if (itemSchema != null) {
				validate(itemSchema, data.get(i), path + "[" + i + "]");
			}
			if (uniqueKeys != null && data.get(i) instanceof JSONObject) {
				JSONArray values = new JSONArray();
				for (int k = 0; k < uniqueKeys.length(); k++) {
					values.put(data.getJSONObject(i).opt(uniqueKeys.getString(k)));
				}
				if (!seen.add(values.toString())) {
					throw new Exception(path + "[" + i + "]: another item has the same " + uniqueKeys.join(", ").replace("\"", ""));
				}
			}
		}
	}

	/**
	 * The value against its schema's type: object, array, string (enum; format "date" with a
	 * Java date pattern, parsed strictly), number or boolean.
	 */
	static void validate(JSONObject schema, Object value, String path) throws Exception {
		String type = schema.optString("type");
		boolean valid = switch (type) {
		case "object" -> value instanceof JSONObject;
		case "array" -> value instanceof JSONArray;
		case "string" -> value instanceof String;
		case "number" -> value instanceof Number;
		case "boolean" -> value instanceof Boolean;
		default -> true;
		};
		if (!valid) {
			throw new Exception(path + ": must be of type " + type);
		}
		if (value instanceof JSONObject) {
			objectSchemaValidation(schema.optJSONObject("properties", new JSONObject()), (JSONObject) value, schema.optJSONArray("required"), path);
		} else if (value instanceof JSONArray) {
			arraySchemaValidation(schema.optJSONObject("items"), (JSONArray) value, path, schema.optJSONArray("uniqueKeys"));
		} else if (schema.has("enum") && !schema.getJSONArray("enum").toList().contains(value)) {
			throw new Exception(path + ": must be one of " + schema.getJSONArray("enum").join(", ").replace("\"", ""));
		} else if ("date".equals(schema.optString("format")) && schema.has("pattern")) {
			SimpleDateFormat format = new SimpleDateFormat(schema.getString("pattern"));
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			if (format.parse((String) value, position) == null || position.getIndex() != ((String) value).length()) {
				throw new Exception(path + ": must be a date of the form " + schema.getString("pattern"));
			}
		}
	}
}
