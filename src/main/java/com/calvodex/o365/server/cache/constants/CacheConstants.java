/*
 * Holds a shared logger, by name the same one CommonConstants holds.
 */
package com.calvodex.o365.server.cache.constants;

import java.util.logging.Logger;

public class CacheConstants {

	public static Logger logger = Logger.getLogger("O365Logger");
}
