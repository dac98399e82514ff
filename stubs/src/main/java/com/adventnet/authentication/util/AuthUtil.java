// Stand-in for the maker's authentication framework, written from its callers: the user the
// current request acts for.
package com.adventnet.authentication.util;

public class AuthUtil {

	/**
	 * The administrator the product is installed with.
	 */
	private static final Credential DEFAULT_ADMIN = new Credential(1L);

	/**
	 * Nothing signs in before the HTTP front, so every thread acts for the default administrator.
	 */
	public static Credential getUserCredential() {
		return DEFAULT_ADMIN;
	}

	public static class Credential {
		private final Long userId;

		Credential(Long userId) {
			this.userId = userId;
		}

		public Long getUserId() {
			return userId;
		}
	}
}
