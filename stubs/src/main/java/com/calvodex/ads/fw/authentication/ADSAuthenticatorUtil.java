// Stand-in for the maker's framework class, written from its callers: whether a login is locked.
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;

public class ADSAuthenticatorUtil {

	/**
	 * True when the account of the login (name and domain, ignoring case) has STATUS LOCKED.
	 */
	public static boolean isUserBlocked(String loginName, String domainName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false))
				.and(new Criteria(Column.getColumn("AaaAccount", "STATUS"), "LOCKED", QueryConstants.EQUAL));
		return !CommonUtil.getPersistence().get(List.of("AaaLogin", "AaaAccount"), criteria).isEmpty();
	}
}
