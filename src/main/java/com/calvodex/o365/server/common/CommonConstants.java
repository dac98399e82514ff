package com.calvodex.o365.server.common;

import java.util.logging.Logger;

/**
 * Base of the product's constant classes; holds the product logger.
 */
public class CommonConstants {

	public static Logger logger = Logger.getLogger("O365Logger");
}
