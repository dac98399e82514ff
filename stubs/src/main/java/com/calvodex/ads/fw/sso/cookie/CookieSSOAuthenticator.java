// Stand-in for the maker's framework class, written from its callers: the cookie SSO sign-in. It
// trusts the SSO_TICKET cookie as it is, with no signature, so that sign-in can be tried here; the
// product's authenticator (sso.cookie.authenticator in conf/server.properties) checks the account.
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.O365Server;

import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CookieSSOAuthenticator {

	protected Ticket ticketObj;
	protected DataObject accountDO;
	protected HttpServletRequest request;

	public void init(Ticket ticketObj) {
		this.ticketObj = ticketObj;
	}

	public boolean isValidAccount() throws LoginException {
		return accountDO != null && !accountDO.isEmpty();
	}

	/**
	 * Signs in the user of the request's SSO_TICKET cookie: &lt;login&gt;@&lt;AD domain&gt; for a
	 * directory user, &lt;login&gt; for one of the product's own. Answers {USER_ID, LOGIN_NAME,
	 * DOMAIN_NAME}; a refused sign-in throws the authenticator's LoginException.
	 */
	public static JSONObject login(HttpServletRequest request) throws Exception {
		String value = null;
		for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
			if (cookie.getName().equals("SSO_TICKET")) {
				value = cookie.getValue();
			}
		}
		if (value == null) {
			throw new LoginException("No SSO_TICKET cookie");
		}
		Ticket ticket = new Ticket();
		int at = value.lastIndexOf('@');
		ticket.isDomainAuthentication = at >= 0;
		ticket.loginName = at >= 0 ? value.substring(0, at) : value;
		ticket.domainName = at >= 0 ? value.substring(at + 1) : ADSAuthenticator.ADS_AUTHENTICATION;
		ticket.serviceName = CommonUtil.getProductName();
		Row login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), ticket.loginName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), ticket.domainName, QueryConstants.EQUAL, false))).getFirstRow("AaaLogin");
		ticket.userId = login == null ? null : (Long) login.get("USER_ID");

		CookieSSOAuthenticator authenticator = (CookieSSOAuthenticator) Class.forName(O365Server.getSetting("sso.cookie.authenticator", CookieSSOAuthenticator.class.getName()))
				.getDeclaredConstructor().newInstance();
		authenticator.request = request;
		authenticator.init(ticket);
		if (!authenticator.isValidAccount()) {
			throw new LoginException("Not a valid account: " + value);
		}
		return new JSONObject().put("USER_ID", authenticator.accountDO.getFirstRow("AaaUser").get("USER_ID")).put("LOGIN_NAME", ticket.loginName)
				.put("DOMAIN_NAME", ticket.domainName);
	}
}
