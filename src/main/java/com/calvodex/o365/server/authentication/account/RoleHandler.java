package com.calvodex.o365.server.authentication.account;

/**
 * Roles of the product's users.
 */
public class RoleHandler {

	/**
	 * The administrator the product is installed with.
	 */
	static final Long DEFAULT_ADMIN_USER_ID = 1L;

	public static Long getDefaultAdminUserId() {
		return DEFAULT_ADMIN_USER_ID;
	}
}
