package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;

/**
 * Constants of the product's sign-in.
 */
public class AuthConstants {

	/**
	 * AaaLogin.DOMAINNAME of the product's own users, who sign in with a password it keeps.
	 */
	public static final String O365_AUTHENTICATION = ADSAuthenticator.ADS_AUTHENTICATION;
}
