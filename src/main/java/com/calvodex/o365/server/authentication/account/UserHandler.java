package com.calvodex.o365.server.authentication.account;

/**
 * The product's users.
 */
public class UserHandler {

	/**
	 * The user's name: "admin" for the administrator the product is installed with, whose name is
	 * not stored; null for another user.
	 */
	public static Object getUserCache(Long userId) {
		return RoleHandler.getDefaultAdminUserId().equals(userId) ? "admin" : null;
	}
}
