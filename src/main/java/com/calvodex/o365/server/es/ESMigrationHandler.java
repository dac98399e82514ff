package com.calvodex.o365.server.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

/**
 * The search index's data needs no migration here: archiving may go on whenever the node answers.
 */
public class ESMigrationHandler {

	public static boolean canProceedForArchive() {
		return ESHandler.isRunning();
	}
}
