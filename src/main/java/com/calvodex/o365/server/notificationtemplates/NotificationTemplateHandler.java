package com.calvodex.o365.server.notificationtemplates;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The mail templates a user picks for a mailed export.
 */
public class NotificationTemplateHandler {

	/**
	 * The template ids of a MAIL_TEMPLATES array, whose items are ids.
	 */
	public static List<Long> getTemplateIds(JSONArray templates) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < templates.length(); i++) {
			ids.add(templates.getLong(i));
		}
		return ids;
	}
}
