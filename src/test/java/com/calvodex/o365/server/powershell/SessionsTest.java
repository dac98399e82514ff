/*
 * Exercises the PowerShell session pool. NativeExecutionQueue acquires the MSOL sessions a
 * QueueObject declares, then calls onSessionPrepared or onFailed, and the credential's
 * free-session count shows whether the session came back. The file also covers session-type
 * bookkeeping on a credential, and how updateO365Account and deleteO365Account retire credentials
 * and their sessions. CompanyQuery turns the queue's callbacks into a CompletableFuture, so a test
 * can wait on either outcome with a timeout.
 */
package com.calvodex.o365.server.powershell;

import static com.calvodex.o365.server.StandIns.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.StandIns;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SessionsTest {

	/**
	 * Runs Get-MsolCompanyInformation in the MSOnline session the queue acquired for it.
	 */
	static class CompanyQuery extends QueueObject {
		/**
		 * The future is completed with the first row's text on success or with the exception on
		 * failure, so one get() serves both paths.
		 */
		final CompletableFuture<Object> outcome = new CompletableFuture<>();

		CompanyQuery(O365Credential credential) {
			// The session-type array limits what the queue acquires for this job to MSOnline
			// sessions of the given credential.
			super("TEST", true, credential, 1, new SessionType[]{SessionType.MSOL});
		}

		public void onSessionPrepared() {
			NativeException error = new NativeException();
			// Cmdlet errors are collected in error instead of being thrown; rows.get(0) needs at
			// least one row to have come back.
			List rows = PSNativeHandler.execMSOnlineCommandSyncList("Get-MsolCompanyInformation", new String[]{"ObjectId"}, sessionInfo, error);
			// Releasing before completing the future ensures the free count is already restored
			// when the test's get() returns.
			sessionInfo.releaseSession();
			outcome.complete(rows.get(0).toString());
		}

		public void onFailed(Exception e) {
			outcome.complete(e);
		}

		/**
		 * The queue sees the job as finished as soon as either callback has completed the future.
		 */
		public Boolean getCompleted() {
			return outcome.isDone();
		}

		public int getType() {
			return 0;
		}

		public int getRunningCount() {
			return 0;
		}
	}

	@Test
	void queueAcquiresTheSessionsOfAnObjectCallsItBackAndTheyAreReleased() throws Exception {
		O365Credential credential = Office365Handler.getCredential(StandIns.account());
		// Another job's session may still be held (getTenantId leaves its own to the garbage collector).
		int free = credential.getFreeSessionCount(SessionType.MSOL);
		CompanyQuery query = new CompanyQuery(credential);
		NativeExecutionQueue.getInstance().addToQueue(query);
		assertEquals(new JSONObject().put("ObjectId", StandIns.TENANT_ID).toString(), query.outcome.get(30, TimeUnit.SECONDS));
		assertEquals(free, credential.getFreeSessionCount(SessionType.MSOL));

		// This is a temporary credential with a wrong password, so its sign-in failure reaches
		// onFailed as a NativeException.
		O365Credential wrong = O365CredentialProvider.getO365TempCredential(ADMIN, "wrong", "AzureCloud", null);
		CompanyQuery refused = new CompanyQuery(wrong);
		NativeExecutionQueue.getInstance().addToQueue(refused);
		NativeException error = (NativeException) refused.outcome.get(30, TimeUnit.SECONDS);
		// The native message must start with the AADSTS50126 code; the whole error JSON serves as
		// the assertion message.
		assertTrue(error.getErrorMessage().getString("NATIVE_ERROR_MESSAGE").startsWith("AADSTS50126"), error.getErrorMessage().toString());
		// A refused sign-in must leave no session taken, so the free count equals the maximum.
		assertEquals(wrong.getMaxSessionCount(SessionType.MSOL), wrong.getFreeSessionCount(SessionType.MSOL));
	}

	@Test
	void aWorkingSkypeSessionIsNoTeamsSession() {
		O365Credential credential = O365CredentialProvider.getO365TempCredential(ADMIN, "Admin-pass-1", "AzureCloud", null);
		// Recording a successful SKYPE session must not count as a TEAMS success.
		credential.addSuccessSessions(SessionType.SKYPE, 1L);
		assertFalse(credential.hasSuccessfulSessions(SessionType.TEAMS));
	}

	@Test
	void accountChangeReplacesTheCredentialAndDeleteDropsItWithItsSessions() throws Exception {
		O365Credential old = O365CredentialProvider.getO365CredentialOrCreate("bob@brightfield.onmicrosoft.com", "Bob-pass-1", "AzureCloud", null);
		StandIns.graph();
		// An MSOL session is opened and released at once, so the old credential has a session for
		// the update to drop.
		PSNativeHandler.acquireSessions(old, true, SessionType.MSOL).releaseSession();

		// A password change yields a new credential with a new unique id; the old one is marked
		// deleted and its MSOL sessions go to zero.
		O365Credential changed = O365SessionHandler.updateO365Account("bob@brightfield.onmicrosoft.com", "Bob-pass-1", "AzureCloud", "bob@brightfield.onmicrosoft.com", "Bob-pass-2",
				"AzureCloud", null);
		assertTrue(old.isDeleted());
		assertEquals(0, old.getFreeSessionCount(SessionType.MSOL));
		assertNotEquals(old.getUniqueId(), changed.getUniqueId());
		assertEquals("Bob-pass-2", O365CredentialProvider.getCredentialForUserName("bob@brightfield.onmicrosoft.com").getPassword());

		// Deleting the account marks the current credential deleted, and the lookup by user name
		// then returns null.
		O365SessionHandler.deleteO365Account("bob@brightfield.onmicrosoft.com");
		assertTrue(changed.isDeleted());
		assertNull(O365CredentialProvider.getCredentialForUserName("bob@brightfield.onmicrosoft.com"));
	}
}
