package com.calvodex.o365.server.powershell;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import standin.powershell.Runspace;
import standin.powershell.RunspaceException;

/**
 * The PowerShell runtime of the product: one runspace per session slot of a credential, opened
 * when the slot is first acquired, reused while the slot lives and closed when it is removed.
 * Runspaces here are those of the PowerShell stand-in.
 */
public class PSNativeHandler {

	private static final Logger LOGGER = Logger.getLogger("NativeLogger");

	/**
	 * The modules each session type loads.
	 */
	public static final Map<SessionType, String> MODULES = Map.of(SessionType.EXCHANGE, "ExchangeOnline", SessionType.MSOL, "MSOnline", SessionType.AZURE, "AzureAD",
			SessionType.SKYPE, "Skype", SessionType.TEAMS, "Teams");

	/**
	 * Error code of a session that could not be opened.
	 */
	static final int SESSION_ERROR = -1;

	public static boolean proxyConfigured = ProxyHandler.getProxySettings().has("SERVER_NAME");

	/**
	 * Forgets the cached copy of the execution policy's EXO module keys; none is kept, as nothing
	 * here reads them.
	 */
	public static void resetCanUseEXOModuleStatus() {
	}

	/**
	 * Forgets the cached copy of SessionConfiguration.json; none is kept, as nothing here reads it.
	 */
	public static void resetSessionConfig() {
	}

	/**
	 * Open runspaces by session type and session id.
	 */
	private static final Map<String, Runspace> RUNSPACES = new ConcurrentHashMap<>();

	/**
	 * Takes a free slot of each type for the credential and opens its runspace if it has none.
	 * Null when a type has no free slot; a runspace that cannot be opened throws, and its slot is
	 * marked as failing. Either way the slots taken are given back.
	 */
	public static SessionInfo acquireSessions(O365Credential credential, boolean isAllowedToCreate, SessionType... sessionTypes) throws NativeException {
		SessionInfo sessionInfo = new SessionInfo(credential);
		for (SessionType sessionType : sessionTypes) {
			long sessionId = credential.getFreeSession(sessionType, isAllowedToCreate);
			if (sessionId == O365SessionHandler.SESSIONS_ARE_BUSY) {
				sessionInfo.releaseSession();
				return null;
			}
			sessionInfo.addSessionId(sessionType, sessionId);
			try {
				getRunspace(credential, sessionType, sessionId);
				credential.addSuccessSessions(sessionType, sessionId);
			} catch (RunspaceException e) {
				LOGGER.log(Level.INFO, "Session " + sessionId + " of " + credential.getUsername() + " not opened", e);
				credential.addFailureSession(sessionType, sessionId);
				sessionInfo.releaseSession();
				throw new NativeException(e.getMessage(), SESSION_ERROR);
			}
		}
		return sessionInfo;
	}

	/**
	 * Rows with the columns asked for, matched ignoring case as PowerShell does (a row's text is
	 * its JSON); null, with the error put on nativeException, when the command fails.
	 */
	public static List execMSOnlineCommandSyncList(String command, String[] columns, SessionInfo sessionInfo, NativeException nativeException) {
		return execute(SessionType.MSOL, command, columns, sessionInfo, nativeException);
	}

	public static List execAzureADCommandSyncList(String command, String[] columns, SessionInfo sessionInfo, NativeException nativeException) {
		return execute(SessionType.AZURE, command, columns, sessionInfo, nativeException);
	}

	/**
	 * Runs the command in the session of that type and hands each row, as a Hashtable of its
	 * columns that have a value, to the listener; returns when all are handed. A failure is put
	 * on nativeException.
	 */
	public static void executeCommandAsync(String command, String[] columns, SessionInfo sessionInfo, SessionType sessionType, NativeException nativeException,
			NativeListener listener) {
		List<Hashtable<String, Object>> rows = execute(sessionType, command, columns, sessionInfo, nativeException);
		if (rows != null) {
			rows.forEach(listener::updateData);
		}
	}

	static List<Hashtable<String, Object>> execute(SessionType sessionType, String command, String[] columns, SessionInfo sessionInfo, NativeException nativeException) {
		return execute(sessionType, command, columns, sessionInfo.credential, sessionInfo.getSessionId(sessionType), nativeException);
	}

	static List<Hashtable<String, Object>> execute(SessionType sessionType, String command, String[] columns, O365Credential credential, long sessionId,
			NativeException nativeException) {
		try {
			List<Hashtable<String, Object>> rows = new ArrayList<>();
			for (JSONObject object : getRunspace(credential, sessionType, sessionId).invoke(command)) {
				Hashtable<String, Object> row = new Hashtable<>() {
					@Override
					public synchronized String toString() {
						return new JSONObject(this).toString();
					}
				};
				for (String key : object.keySet()) {
					String column = columns == null ? key : Arrays.stream(columns).filter(key::equalsIgnoreCase).findFirst().orElse(null);
					if (column != null && !object.isNull(key)) {
						row.put(column, object.get(key));
					}
				}
				rows.add(row);
			}
			return rows;
		} catch (RunspaceException e) {
			nativeException.setError(e.getMessage(), SESSION_ERROR);
			return null;
		}
	}

	/**
	 * Runs the command in the credential's Exchange session of that id: its rows as execute gives
	 * them; null, with the error put on nativeException, when it fails. The proxy flag is kept
	 * for callers.
	 */
	public static ArrayList<Hashtable> executeExchangeCommandSyncList(String command, String[] columns, O365Credential credential, String sessionId, NativeException nativeException,
			boolean isProxyConfigured) {
		List<Hashtable<String, Object>> rows = execute(SessionType.EXCHANGE, command, columns, credential, Long.parseLong(sessionId), nativeException);
		return rows == null ? null : new ArrayList<>(rows);
	}

	/**
	 * As executeExchangeCommandSyncList, for a command that gives one row: that row (empty when
	 * it gives none).
	 */
	public static Hashtable executeExchangeCommandSyncHashTable(String command, String[] columns, O365Credential credential, String sessionId, NativeException nativeException,
			boolean isProxyConfigured) {
		ArrayList<Hashtable> rows = executeExchangeCommandSyncList(command, columns, credential, sessionId, nativeException, isProxyConfigured);
		return rows == null || rows.isEmpty() ? new Hashtable() : rows.get(0);
	}

	/**
	 * The first object the command gives, with the columns asked for; null when it gives none, or
	 * fails (the error put on nativeException). creds are those of the session's credential.
	 */
	public static JSONObject executeMSOnlineCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException) {
		return executeSyncHashTable(SessionType.MSOL, command, columns, creds, sessionId, nativeException);
	}

	public static JSONObject executeAzureADCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException) {
		return executeSyncHashTable(SessionType.AZURE, command, columns, creds, sessionId, nativeException);
	}

	static JSONObject executeSyncHashTable(SessionType sessionType, String command, String[] columns, Properties creds, String sessionId, NativeException nativeException) {
		O365Credential credential = O365CredentialProvider.getCredentialForUserName(creds.getProperty("USER_NAME"));
		List<Hashtable<String, Object>> rows = execute(sessionType, command, columns, credential, Long.parseLong(sessionId), nativeException);
		return rows == null || rows.isEmpty() ? null : new JSONObject(rows.get(0));
	}

	static Runspace getRunspace(O365Credential credential, SessionType sessionType, long sessionId) throws RunspaceException {
		String key = sessionType + "/" + sessionId;
		Runspace runspace = RUNSPACES.get(key);
		if (runspace == null) {
			Environment environment = Environment.getEnvironmentName(credential.getAzureEnvironment());
			String userName = credential.getUsername();
			String tenant = credential.getCreds().getProperty("TENANT", userName.substring(userName.indexOf('@') + 1));
			runspace = Runspace.open(MODULES.get(sessionType), tenant, userName, credential.getPassword(), environment.loginUrl(),
					sessionType == SessionType.EXCHANGE ? environment.exoRPSEndpoint() : environment.msGraph());
			RUNSPACES.put(key, runspace);
		}
		return runspace;
	}

	static void removeRunSpace(SessionType sessionType, long sessionId) {
		Runspace runspace = RUNSPACES.remove(sessionType + "/" + sessionId);
		if (runspace != null) {
			runspace.close();
		}
	}

	public static void removeExchangeRunSpaceCache(O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpace(SessionType.EXCHANGE, sessionId);
	}

	public static void removeMSOnlineRunSpaceCache(O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpace(SessionType.MSOL, sessionId);
	}

	public static void removeAzureADRunSpaceCache(O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpace(SessionType.AZURE, sessionId);
	}

	public static void removeSkypeRunSpaceCache(O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpace(SessionType.SKYPE, sessionId);
	}

	public static void removeTeamsRunSpaceCache(O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpace(SessionType.TEAMS, sessionId);
	}
}
