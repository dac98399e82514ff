package com.calvodex.o365.server.management;

import java.util.logging.Logger;

/**
 * Helpers of the management tasks.
 */
public class TaskUtils {

	public static Logger logger = Logger.getLogger("O365Logger");
}
