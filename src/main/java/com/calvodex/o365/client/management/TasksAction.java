package com.calvodex.o365.client.management;

import java.util.logging.Logger;

/**
 * The browser side of the management tasks: only the logger they share.
 */
public class TasksAction {

	public static Logger logger = Logger.getLogger("O365Logger");
}
