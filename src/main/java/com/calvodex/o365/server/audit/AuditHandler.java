package com.calvodex.o365.server.audit;

/**
 * The audit-log profiles.
 */
public class AuditHandler {

	/**
	 * Forgets the cached copy of the execution policy's CUSTOM_PROFILE_GENERATION_ENABLED; none is
	 * kept, as nothing here reads it.
	 */
	public static void resetIsProfileCustomizationEnabled() {
	}
}
