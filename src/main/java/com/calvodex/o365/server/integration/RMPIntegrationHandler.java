package com.calvodex.o365.server.integration;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * The tables a companion backup product reads from this server: the mailboxes of each account
 * (RMPO365Mailboxes), refilled after each mailbox report on a thread of its own.
 */
public class RMPIntegrationHandler {

	private static final RMPIntegrationHandler INSTANCE = new RMPIntegrationHandler();
	private final ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "RMPIntegration");
		thread.setDaemon(true);
		return thread;
	});

	public static RMPIntegrationHandler getInstance() {
		return INSTANCE;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * The account's mailboxes that are not deleted, as the generation left them.
	 */
	public static void populateRMPTables(Long accountId, Long generationId) {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			connection.setAutoCommit(false);
			try (PreparedStatement delete = connection.prepareStatement("DELETE FROM \"RMPO365Mailboxes\" WHERE \"O365_ACCOUNT_ID\" = ?");
					PreparedStatement insert = connection.prepareStatement("INSERT INTO \"RMPO365Mailboxes\" (\"O365_ACCOUNT_ID\", \"GUID\", \"USER_PRINCIPAL_NAME\", \"GENERATION_ID\")"
							+ " SELECT \"O365_ACCOUNT_ID\", \"GUID\", \"USER_PRINCIPAL_NAME\", ? FROM \"O365Mailboxes\" WHERE \"O365_ACCOUNT_ID\" = ? AND \"DELETED\" IS NOT TRUE")) {
				delete.setLong(1, accountId);
				delete.executeUpdate();
				insert.setObject(1, generationId);
				insert.setLong(2, accountId);
				insert.executeUpdate();
				connection.commit();
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Mailboxes of account " + accountId + " not passed to the backup product", e);
		}
	}
}
