package com.calvodex.o365.server.authentication.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ADDomainHandler;

import java.util.List;

import javax.naming.NamingException;

/**
 * The product's users: their logins, accounts and properties.
 */
public class UserHandler {

	static final List<String> ACCOUNT_TABLES = List.of("AaaUser", "AaaLogin", "AaaAccount", "AaaService");

	/**
	 * The AaaUser, AaaLogin, AaaAccount and AaaService rows of the login (name and domain, ignoring
	 * case) on the service; empty when there is none.
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false))
				.and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL));
		return CommonUtil.getPersistence().get(ACCOUNT_TABLES, criteria);
	}

	/**
	 * The same rows, of the user.
	 */
	public static DataObject getAccountDo(Long userId) throws DataAccessException {
		return CommonUtil.getPersistence().get(ACCOUNT_TABLES, new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	/**
	 * The DNS name of a configured Active Directory domain (given by either name) once its
	 * controller answers a bind, else Exception UNABLE_TO_GET_DOMAIN_DETAILS; any other domain as
	 * it is given.
	 */
	public static String getExactADDomainName(String loginName, String domainName) throws Exception {
		Row domain = ADDomainHandler.getADDomain(domainName);
		if (domain == null) {
			return domainName;
		}
		try {
			ADDomainHandler.getDirContext(domain).close();
		} catch (NamingException e) {
			throw new Exception("UNABLE_TO_GET_DOMAIN_DETAILS", e);
		}
		return (String) domain.get("DOMAIN_NAME");
	}

	/**
	 * The user whose property has this value; null when none has, or for a null value.
	 */
	public static Long getUserIdByProperty(String propertyName, String value) throws DataAccessException {
		if (value == null) {
			return null;
		}
		Row property = CommonUtil.getPersistence().get("AaaUserProperty", new Criteria(Column.getColumn("AaaUserProperty", "PROPERTY_NAME"), propertyName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaUserProperty", "PROPERTY_VALUE"), value, QueryConstants.EQUAL))).getFirstRow("AaaUserProperty");
		return property == null ? null : (Long) property.get("USER_ID");
	}

	public static void addUserProperty(Long userId, String propertyName, String value) throws DataAccessException {
		Row property = new Row("AaaUserProperty");
		property.set("USER_ID", userId);
		property.set("PROPERTY_NAME", propertyName);
		property.set("PROPERTY_VALUE", value);
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		dataObject.addRow(property);
		CommonUtil.getPersistence().add(dataObject);
	}

	/**
	 * The user's login name; "admin" for the administrator the product is installed with when none
	 * is stored.
	 */
	public static Object getUserCache(Long userId) throws DataAccessException {
		Row login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
		return login != null ? login.get("NAME") : RoleHandler.getDefaultAdminUserId().equals(userId) ? "admin" : null;
	}
}
