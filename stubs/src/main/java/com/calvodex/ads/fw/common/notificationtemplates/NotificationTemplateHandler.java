// Stand-in for the maker's framework mail template store, written from its callers: the rows of
// the NotificationTemplate table.
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationTemplateHandler {
	private static final NotificationTemplateHandler INSTANCE = new NotificationTemplateHandler();

	public static NotificationTemplateHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * The templates of these ids that exist; every user sees every template.
	 */
	public List<NotificationTemplate> getTemplatesProperties(List<Long> templateIds, Long userId) throws DataAccessException {
		List<NotificationTemplate> templates = new ArrayList<>();
		CommonUtil.getPersistenceLite().get("NotificationTemplate", new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATE_ID"), templateIds, QueryConstants.IN))
				.getRows("NotificationTemplate").forEachRemaining(row -> templates.add(new NotificationTemplate(row)));
		return templates;
	}
}
