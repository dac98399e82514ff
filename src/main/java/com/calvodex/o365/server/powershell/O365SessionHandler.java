/*
 * Manages cached O365 credentials and the PowerShell sessions opened under them. The static
 * account methods compare old and new login details, and drop the cached credential before getting
 * or creating a new one. SessionInfo holds at most one session id per SessionType for one
 * credential, and hands them all back to that credential once, on the first release or on
 * finalization. Table is a two-level map from row and column keys to values, and SynchronizedTable
 * wraps a Table so each overridden call runs under one lock.
 */
package com.calvodex.o365.server.powershell;

import com.google.common.base.Preconditions;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365SessionHandler {

	static final Long CONST_MULTIPLIER = 1000l;
	/**
	 * Marker for a session id that could not be obtained; addSessionId rejects it.
	 */
	public static final long SESSIONS_ARE_BUSY = -1;
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Looks up the stored credential by its unique id and passes its current username and password
	 * as the old values, with no account id, to the overload below.
	 */
	public static void updateO365Account(Long uniqueId, String newUsername, String oldEnvironment, String newPassword, String newEnvironment) {
		O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredentialForUniqueId(uniqueId);
		updateO365Account(credential.getUsername(), credential.getPassword(), oldEnvironment, newUsername, newPassword, newEnvironment, null);
	}

	/**
	 * Returns the credential for the new details, deleting the cached entry under the old username
	 * first if the username, password or environment differ. For example, the same user and
	 * environment with a new password deletes the old entry and creates one with the new password,
	 * while identical details just fetch the existing entry.
	 */
	public static O365CredentialProvider.O365Credential updateO365Account(String oldUserName, String oldPassword, String oldEnvironment, String newUserName, String newPassword, String newEnvironment, Long accountId) {
		if(!oldUserName.equals(newUserName) || !oldPassword.equals(newPassword) || !oldEnvironment.equals(newEnvironment)) {
			deleteO365Account(oldUserName);
			return O365CredentialProvider.getO365CredentialOrCreate(newUserName, newPassword, newEnvironment, accountId);
		}else {
			return O365CredentialProvider.getO365CredentialOrCreate(oldUserName, oldPassword, oldEnvironment, accountId);
		}
	}

	/**
	 * Does nothing when no credential is cached under this username.
	 */
	public static void deleteO365Account(String userName){
		O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredentialForUserName(userName);
		if(credential != null) {
			deleteO365Account(credential);
		}
	}

	public static void deleteO365Account(O365CredentialProvider.O365Credential credential){
		O365CredentialProvider.deleteCredentialCache(credential);
	}

	public enum SessionType {
		/**
		 * Codes must stay distinct, because LOOKUP keeps only the last constant put for each code.
		 */
		EXCHANGE(0), MSOL(1), AZURE(2), SKYPE(3), RESTAPI(4), TEAMS(5);
		int type;
		/**
		 * Filled once in the static block from each constant's code; getSessionType(int) returns
		 * null for an unknown code such as 6.
		 */
		private static final Map<Integer, SessionType> LOOKUP = new HashMap<>();
		static {
			for(SessionType r: SessionType.values()){
				LOOKUP.put(r.getSessionType(), r);
			}
		}

		SessionType(int m) {
			this.type = m;
		}

		public static SessionType getSessionType(int module) {
			return LOOKUP.get(module);
		}

		public int getSessionType() {
			return type;
		}
	}

	/**
	 * Session ids held for one credential, one per SessionType; adds and reads fail through Guava
	 * preconditions once released or once the credential is deleted.
	 */
	public static class SessionInfo {
		public O365CredentialProvider.O365Credential credential;
		EnumMap<SessionType, Long> acquiredSessions = new EnumMap<>(SessionType.class);
		/**
		 * Flipped once by releaseSession, so sessions go back to the credential only one time even
		 * when a caller and finalize both release.
		 */
		private AtomicBoolean isReleased = new AtomicBoolean(false);

		SessionInfo(O365CredentialProvider.O365Credential credential) {
			this.credential = credential;
		}

		/**
		 * Records the id and returns it; throws IllegalStateException if released, if this type is
		 * already held or if the credential is deleted, and IllegalArgumentException for
		 * SESSIONS_ARE_BUSY.
		 */
		Long addSessionId(SessionType sessionType, Long sessionId) {
			Preconditions.checkState(!isReleased.get());
			Preconditions.checkState(!acquiredSessions.containsKey(sessionType), "Already contains the session");
			Preconditions.checkArgument(sessionId != SESSIONS_ARE_BUSY, "Invalid session");
			Preconditions.checkState(!credential.isDeleted(), "Credentials changed");
			acquiredSessions.put(sessionType, sessionId);
			return sessionId;
		}

		/**
		 * Throws IllegalStateException rather than returning null when the type was never added.
		 */
		public Long getSessionId(SessionType sessionType) {
			Preconditions.checkState(!isReleased.get());
			Preconditions.checkState(!credential.isDeleted(), "Credentials changed");
			Preconditions.checkState(acquiredSessions.containsKey(sessionType), "Session is not acquired yet!");
			return acquiredSessions.get(sessionType);
		}

		public boolean isEmpty() {
			return acquiredSessions.isEmpty();
		}

		/**
		 * True when every listed type is held; called with no arguments it returns true.
		 */
		public boolean hasAllSessions(SessionType... requiredSessions) {
			for (SessionType requiredSession :requiredSessions){
				if(!acquiredSessions.containsKey(requiredSession)) {
					return false;
				}
			}
			return true;
		}

		public boolean hasSession(SessionType sessionType) {
			return acquiredSessions.containsKey(sessionType);
		}

		public void releaseSession() {
			// compareAndSet lets only the first caller release; a failure on one session is logged
			// and the loop goes on to the rest.
			if (isReleased.compareAndSet(false, true)) {
				// Release All session
				for (Map.Entry<SessionType, Long> acquiredSession : acquiredSessions.entrySet()) {
					try{
						this.credential.releaseSession(acquiredSession.getKey(), acquiredSession.getValue());
					}catch (Exception e){
						logger.log(Level.INFO, e.getMessage(), e);
					}
				}
			}
		}

		/**
		 * Releases held sessions when the object is collected, if no caller has done so earlier.
		 */
		@Override
		protected void finalize() throws Throwable {
			releaseSession();
			super.finalize();
		}

		public boolean isValid() {
			return !credential.isDeleted();
		}

		@Override
		public String toString() {
			return "SessionInfo{" + acquiredSessions + '}';
		}
	}

	/**
	 * Row map is a plain HashMap of row key to a ConcurrentHashMap of column key to value; row
	 * access takes no lock, so shared use goes through synchronizedTable().
	 */
	public static class Table<R, C, V> {
		public Map<R, ConcurrentHashMap<C, V>> tableMap;

		public Table(){
			tableMap = new HashMap<>();
		}

		public SynchronizedTable<R, C, V> synchronizedTable() {
			return new SynchronizedTable<>(this);
		}

		public boolean hasRow(R rowKey){
			return getRow(rowKey) != null;
		}

		public Map<C, V> getRow(R rowKey){
			return tableMap.get(rowKey);
		}

		public Map<C, V> removeRow(R rowKey){
			Objects.requireNonNull(rowKey);
			return tableMap.remove(rowKey);
		}

		public V get(R rowKey, C columnKey){
			Objects.requireNonNull(rowKey);
			Objects.requireNonNull(columnKey);
			ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>) getRow(rowKey);
			if(row == null){
				return null;
			}
			return row.get(columnKey);
		}

		/**
		 * Creates the row when absent, even for a null value; a null value removes the column
		 * instead, since ConcurrentHashMap rejects null values. Returns the given value, not the
		 * previous one.
		 */
		public V put(R rowKey, C columnKey, V value){
			Objects.requireNonNull(rowKey);
			Objects.requireNonNull(columnKey);
			ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>) getRow(rowKey);
			if(row == null){
				row = new ConcurrentHashMap<>();
				tableMap.put(rowKey, row);
			}
			if(value != null){
				row.put(columnKey, value);
			}else {
				row.remove(columnKey);
			}
			return value;
		}

		public boolean hasValueAt(R rowKey, C columnKey){
			// The containsKey check short-circuits, so a missing row yields false rather than a
			// call on null.
			return tableMap.containsKey(rowKey) && getRow(rowKey).containsKey(columnKey);
		}

		public V remove(R rowKey, C columnKey) {
			Objects.requireNonNull(rowKey);
			Objects.requireNonNull(columnKey);
			ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>) getRow(rowKey);
			if(row == null){
				return null;
			}
			return row.remove(columnKey);
		}

		public Iterator<Map.Entry<R, ConcurrentHashMap<C, V>>> getRowIterator(){
			return tableMap.entrySet().iterator();
		}

		/**
		 * A missing row is created empty and stored, so hasRow returns true for it afterwards.
		 */
		public Iterator<Map.Entry<C, V>> getColumnIterator(R rowKey) {
			ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>) getRow(rowKey);
			if(row == null){
				row = new ConcurrentHashMap<>();
				tableMap.put(rowKey, row);
			}
			return row.entrySet().iterator();
		}

		public interface EntryConsumer<R, C, V>{
			void entry(R r, C c, V v);
		}

		/**
		 * Visits every cell row by row, passing row key, column key and value.
		 */
		public void forEach(EntryConsumer<R, C, V> entryConsumer){
			for (Map.Entry<R, ConcurrentHashMap<C, V>> rows : tableMap.entrySet()){
				for (Map.Entry<C, V> column : rows.getValue().entrySet()){
					entryConsumer.entry(rows.getKey(), column.getKey(), column.getValue());
				}
			}
		}

		@Override
		public String toString() {
			return tableMap.toString();
		}
	}


	/**
	 * Delegates each overridden call to the wrapped table while holding the lock on this wrapper.
	 */
	public static class SynchronizedTable<RR, CC, VV> extends Table<RR, CC, VV> {

		final Object mutex;
		private Table<RR, CC, VV> table;

		public SynchronizedTable(Table<RR, CC, VV> table) {
			this.table = table;
			// Locks on the wrapper itself, so code that synchronizes on the same SynchronizedTable
			// is serialized with these calls.
			mutex = this;
		}

		@Override
		public boolean hasRow(RR rowKey) {
			synchronized (mutex) {
				return table.getRow(rowKey) != null;
			}
		}

		@Override
		public Map<CC, VV> getRow(RR rowKey) {
			synchronized (mutex) {
				return table.getRow(rowKey);
			}
		}

		@Override
		public Map<CC, VV> removeRow(RR rowKey) {
			synchronized (mutex) {
				return table.removeRow(rowKey);
			}
		}

		@Override
		public VV get(RR rowKey, CC columnKey) {
			synchronized (mutex) {
				return table.get(rowKey, columnKey);
			}
		}

		@Override
		public VV put(RR rowKey, CC columnKey, VV value) {
			synchronized (mutex) {
				return table.put(rowKey, columnKey, value);
			}
		}

		@Override
		public boolean hasValueAt(RR rowKey, CC columnKey) {
			synchronized (mutex) {
				return table.hasValueAt(rowKey, columnKey);
			}
		}

		@Override
		public VV remove(RR rowKey, CC columnKey) {
			synchronized (mutex) {
				return table.remove(rowKey, columnKey);
			}
		}

		@Override
		public Iterator<Map.Entry<RR, ConcurrentHashMap<CC, VV>>> getRowIterator() {
			synchronized (mutex) {
				return table.getRowIterator();
			}
		}

		@Override
		public Iterator<Map.Entry<CC, VV>> getColumnIterator(RR rowKey) {
			synchronized (mutex) {
				return table.getColumnIterator(rowKey);
			}
		}

		@Override
		public void forEach(EntryConsumer<RR, CC, VV> entryConsumer) {
			synchronized (mutex) {
				table.forEach(entryConsumer);
			}
		}
	}
}
