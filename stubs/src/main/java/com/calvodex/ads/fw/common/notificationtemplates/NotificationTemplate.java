// Stand-in for the maker's framework mail template, written from its callers: one row of the
// NotificationTemplate table.
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.persistence.Row;

public class NotificationTemplate {
	private final Row row;

	NotificationTemplate(Row row) {
		this.row = row;
	}

	/**
	 * The subject; %macro% stands for a value the sender fills in.
	 */
	public String getSubject() {
		return (String) row.get("SUBJECT");
	}

	public String getMessage() {
		return (String) row.get("MESSAGE");
	}

	/**
	 * Comma-separated mail addresses.
	 */
	public String getToAddresses() {
		return (String) row.get("TO_ADDRESSES");
	}
}
