package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * The DataHandler of the rows read through Microsoft Graph.
 */
public class RestAPIDataHandler extends DataHandler {

	public RestAPIDataHandler(Long accountId, boolean isElasticSearch) {
		super(accountId, isElasticSearch);
	}

	/**
	 * The SKU ids of the account's licences (O365LicenseDetails); null while the licence report
	 * has stored none.
	 */
	public JSONArray getLicenseDetails() throws Exception {
		JSONArray skus = new JSONArray();
		Iterator<Row> rows = CommonUtil.getPersistence().get("O365LicenseDetails", new Criteria(Column.getColumn("O365LicenseDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL))
				.getRows("O365LicenseDetails");
		while (rows.hasNext()) {
			skus.put(rows.next().get("SKU_ID"));
		}
		return skus.isEmpty() ? null : skus;
	}
}
