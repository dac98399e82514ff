package com.calvodex.o365.server.common;

import java.util.logging.Level;

/**
 * Short forms for the product logger.
 */
public class Logger {

	/**
	 * Logs at FINEST; {0}, {1}… in the pattern take the arguments.
	 */
	public static void finest(String pattern, Object... args) {
		CommonConstants.logger.log(Level.FINEST, pattern, args);
	}
}
