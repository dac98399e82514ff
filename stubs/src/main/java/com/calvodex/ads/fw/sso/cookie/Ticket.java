// Stand-in for the maker's framework class, written from its callers: what a cookie SSO ticket
// says of the user it signs in.
package com.calvodex.ads.fw.sso.cookie;

public class Ticket {

	/**
	 * True for a directory user: domainName is then the user's Active Directory domain.
	 */
	public boolean isDomainAuthentication;
	public String loginName;
	public String domainName;
	public String serviceName;
	/**
	 * The user of the login named by the ticket; null when the product has no such login.
	 */
	public Long userId;
}
