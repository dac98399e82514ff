package com.calvodex.o365.server.license;

/**
 * What the installed licence allows. None is installed (the free edition), so it counts no
 * licensed users; -1 would mean unlimited.
 */
public class LicenseHandler {

	public static long getUserLicenseCount() {
		return 0;
	}
}
