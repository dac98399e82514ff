package com.calvodex.o365.server.authentication;

import com.adventnet.persistence.DataObject;

/**
 * Checks of an account that signs in.
 */
public class Authenticator {

	/**
	 * A disabled account may not sign in; the exception's message is a text key.
	 */
	public static void isValidAccount(DataObject accountDO) throws Exception {
		if ("DISABLED".equals(accountDO.getFirstRow("AaaAccount").get("STATUS"))) {
			throw new Exception("o365.login.account_disabled");
		}
	}
}
