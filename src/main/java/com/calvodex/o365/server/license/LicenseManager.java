package com.calvodex.o365.server.license;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed licence: its edition and the menus of each module it allows. No licence is
 * installed, so this is the free edition, with no module menus.
 */
public class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();

	/**
	 * The edition's code; F is the free edition.
	 */
	public static final String licenseCode = "F";

	/**
	 * Module (such as DELEGATION) → its menus (such as VIRTUAL_TENANTS) that the licence allows.
	 */
	public final Map<String, Collection<String>> moduleVsMenu = new ConcurrentHashMap<>();

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	public static boolean supportedModuleMenu(String module, String menu) {
		Collection<String> menus = getInstance().moduleVsMenu.get(module);
		return menus != null && menus.contains(menu);
	}

	public static boolean isLog360License() {
		return false;
	}
}
