// Stand-in for the maker's framework class, written from its callers: the sign-in domain of the
// product's own users.
package com.calvodex.ads.fw.authentication;

public class ADSAuthenticator {

	/**
	 * AaaLogin.DOMAINNAME of the users the product keeps itself, who are in no directory.
	 */
	public static final String ADS_AUTHENTICATION = "LOCAL";
}
