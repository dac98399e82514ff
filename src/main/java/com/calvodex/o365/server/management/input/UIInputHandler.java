package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The form values of a run (O365MgmtTaskValueMap rows): those of its template first, then its
 * own.
 */
public class UIInputHandler {

	private final ArrayList<JSONObject> uiElements = new ArrayList<>();

	public UIInputHandler(Long valueMapId, Long templateId, Long userId) throws DataAccessException {
		for (Long id : new Long[]{templateId, valueMapId}) {
			if (id != null) {
				Criteria criteria = new Criteria(Column.getColumn("O365MgmtTaskValueMap", "VALUE_MAP_ID"), id, QueryConstants.EQUAL);
				for (Iterator<Row> rows = CommonUtil.getPersistenceLite().get("O365MgmtTaskValueMap", criteria).getRows("O365MgmtTaskValueMap"); rows.hasNext();) {
					uiElements.add(ReportHandler.withValues(rows.next()));
				}
			}
		}
	}

	/**
	 * Items with PARAM_NAME, PARAM_DISPLAY_NAME (a text key), PARAM_VALUE and PARAM_DISPLAY_VALUE.
	 */
	public ArrayList<JSONObject> getUIElements() {
		return uiElements;
	}
}
