/*
 * Caches O365 credentials under both the username and a generated unique id, and gives each
 * credential a fixed set of session slots per session type. A slot is an AtomicBoolean that is
 * true while free. getFreeSession claims a slot with compareAndSet and returns offset plus the
 * slot index as the session id; releaseSession recovers the index by modulo and frees the slot
 * again. Success sets record which ids have worked, so callers not allowed to create sessions are
 * given only proven ones. deleteCredentialCache marks a credential deleted, drops it from both
 * maps and destroys its free sessions.
 */
package com.calvodex.o365.server.powershell;

import com.google.common.base.Preconditions;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365CredentialProvider {
  /**
   * Username to unique id; getO365CredentialOrCreate writes it together with UNIQUE_ID_VS_CREDS,
   * and deleteCredentialCache removes from both.
   */
  private static final ConcurrentHashMap<String, Long> USERNAME_VS_UNIQUE_ID = new ConcurrentHashMap<>();//No I18N
  private static final ConcurrentHashMap<Long, O365Credential> UNIQUE_ID_VS_CREDS = new ConcurrentHashMap<>();//No I18N
  /**
   * One counter feeds both temporary and cached credentials, so ids start at 1 and no two
   * credentials share an id or a session id range.
   */
  private static AtomicLong atomicLong = new AtomicLong();
  private static Logger logger = Logger.getLogger("O365Logger"); //No I18N

  /**
   * The credential gets a fresh id but goes into neither map, so getCredentialForUniqueId throws
   * for it and logSessionInfo never lists it.
   */
  public synchronized static O365Credential getO365TempCredential(String username, String password, String azureEnvironment, Long accountId) {
    Long uniqueId = atomicLong.incrementAndGet();
    O365Credential credential = new O365Credential(username, password, uniqueId, azureEnvironment, accountId);
    return credential;
  }

  /**
   * A cache hit in the same Azure environment (case-insensitive) returns the cached instance,
   * ignoring the password and accountId passed in. A different environment only drops the map
   * entry; destroyAllSessions is not called, and the put below overwrites the username mapping.
   */
  public synchronized static O365Credential getO365CredentialOrCreate(String username, String password, String azureEnvironment, Long accountID) {
    // Each map is read once: a deletion, under another lock, may empty them between two reads.
    Long cachedId = USERNAME_VS_UNIQUE_ID.get(username);
    O365Credential credential = cachedId == null ? null : UNIQUE_ID_VS_CREDS.get(cachedId);
    if (credential != null) {
      if (credential.getAzureEnvironment().equalsIgnoreCase(azureEnvironment)) {
        return credential;
      } else {
        // remove credential from cache
        UNIQUE_ID_VS_CREDS.remove(cachedId);
      }
    }

    // Reached on a cache miss or an environment change; for example, a second call for the same
    // user with a different environment yields id n+1 while id n's credential is left unreferenced
    // by the maps.
    Long uniqueId = atomicLong.incrementAndGet();
    credential = new O365Credential(username, password, uniqueId, azureEnvironment, accountID);
    UNIQUE_ID_VS_CREDS.put(uniqueId, credential);
    // Overwrites any earlier id for this username, which completes the replacement started by the
    // remove above.
    USERNAME_VS_UNIQUE_ID.put(username, uniqueId);
    return credential;
  }

  /**
   * Only the maps are cleared: credentials already handed out are not marked deleted and keep
   * their session slots.
   */
  public static void resetCredentials() {
    USERNAME_VS_UNIQUE_ID.clear();
    UNIQUE_ID_VS_CREDS.clear();
  }

  /**
   * Unlike getCredentialForUserName, a miss throws InvalidCredentialException instead of returning
   * null, so callers holding a stale id fail loudly.
   */
  public static O365Credential getCredentialForUniqueId(Long uniqueId) {
    O365Credential credential = UNIQUE_ID_VS_CREDS.get(uniqueId);
    if (credential == null) {
      throw new InvalidCredentialException();
    }
    return credential;
  }

  /**
   * Returns null for an unknown username, and also when the username still maps to an id whose
   * credential has already been removed.
   */
  public static O365Credential getCredentialForUserName(String userName) {
    Long uniqueId = USERNAME_VS_UNIQUE_ID.get(userName);
    if (uniqueId != null) {
      return UNIQUE_ID_VS_CREDS.get(uniqueId);
    }
    return null;
  }

  /**
   * Iterates over an array copy because deleteCredentialCache removes entries from the map inside
   * the loop. With the one-second pause, n credentials take at least n seconds. An interrupt is
   * only logged, and the loop goes on with the next credential.
   */
  public static void deleteAllCredentials() {
    synchronized (UNIQUE_ID_VS_CREDS) {
      for (O365Credential credential : UNIQUE_ID_VS_CREDS.values().toArray(new O365Credential[0])) {
        deleteCredentialCache(credential);
        try {
          //Delay for 1 second between deletions
          TimeUnit.SECONDS.sleep(1L);
        } catch (InterruptedException e) {
          logger.log(Level.INFO, e.getMessage(), e);
        }
      }
    }
  }


  /**
   * The deleted flag is set before the maps are touched, so a thread that still holds the object
   * can see the deletion before the sessions are torn down.
   */
  static void deleteCredentialCache(O365Credential credential) {
    credential.isDeleted = true;
    UNIQUE_ID_VS_CREDS.remove(credential.getUniqueId());
    USERNAME_VS_UNIQUE_ID.remove(credential.getUsername());
    credential.destroyAllSessions();
  }

  /**
   * A runtime exception with a fixed message, so callers need not declare it.
   */
  public static class InvalidCredentialException extends IllegalStateException {
    @Override
    public String getMessage() {
      return "Credential Not Found"; //No I18N
    }
  }


  /**
   * Holds login properties plus per-type slot lists. Session ids encode the credential through
   * offset, so the same slot index in two credentials gives different ids.
   */
  public static class O365Credential {
    private Properties creds;
    private Long uniqueId;
    /**
     * Base of this credential's session ids; for example, uniqueId 2 gives offset 2 ×
     * CONST_MULTIPLIER.
     */
    private final Long offset;
    private HashMap<String, Object> props = new HashMap<>();
    /**
     * Plain HashSets of session ids that have worked, filled by addSuccessSessions and pruned by
     * addFailureSession.
     */
    private final Set<Long> successExSessions = new HashSet<>();
    private final Set<Long> successMsolSessions = new HashSet<>();
    private final Set<Long> successAzureADSessions = new HashSet<>();
    private final Set<Long> successSkypeSessions = new HashSet<>();
    private final Set<Long> successTeamsSessions = new HashSet<>();

    private boolean isDeleted = false;
    private boolean isSecond = false;//marks a secondary account credential
    /**
     * Only the Exchange limit can change, through setMaxSessions; the other types stay fixed at 3
     * slots.
     */
    public int maxExchangeSessions = 3;
    public static final int MAX_MSOL_SESSIONS = 3;
    public static final int MAX_AZURE_SESSIONS = 3;
    public static final int MAX_SKYPE_SESSIONS = 3;
    public static final int MAX_TEAMS_SESSIONS = 3;


    /**
     * Every slot starts out free (true); it is not final because setMaxSessions replaces the list.
     */
    private List<AtomicBoolean> exchangeSession = getEmptyList(maxExchangeSessions, true);
    private final List<AtomicBoolean> msolSession = getEmptyList(MAX_MSOL_SESSIONS, true);
    private final List<AtomicBoolean> azureSession = getEmptyList(MAX_AZURE_SESSIONS, true);
    private final List<AtomicBoolean> skypeSession = getEmptyList(MAX_SKYPE_SESSIONS, true);
    private final List<AtomicBoolean> teamsSession = getEmptyList(MAX_TEAMS_SESSIONS, true);

    /**
     * Makes construction without login details impossible; every instance comes from the public
     * constructor.
     */
    private O365Credential() throws Exception {
      throw new IllegalAccessException("No default constructor for this class"); //No I18N
    }

    @Override
    public String toString() {
      // Prints only ids and slot state, never the username or password, so it can be logged.
      return "O365Credential{" +
          "uniqueId=" + uniqueId +
          ", successExSessions=" + successExSessions +
          ", successMsolSessions=" + successMsolSessions +
          ", successAzureADSessions=" + successAzureADSessions +
          ", successSkypeSessions=" + successSkypeSessions +
          ", exchangeSession=" + exchangeSession +
          ", msolSession=" + msolSession +
          ", azureSession=" + azureSession +
          ", skypeSession=" + skypeSession +
          ", teamsSession=" + teamsSession +
          '}';
    }

    /**
     * Without an accountId, only username, password and environment are stored. Certificate fields
     * are added only when the REST details contain a certificate and the execution policy enables
     * certificate authentication for Exchange Online; TENANT is added whenever the details could
     * be read. A failed lookup is logged and then treated like missing details.
     */
    public O365Credential(String o365UserName, String o365Password, Long uniqueId, String azureEnvironment, Long accountId) {
      creds = new Properties();
      creds.put("USER_NAME", o365UserName); //No i18N
      creds.put("PASSWORD", o365Password);//No i18N
      creds.put("AZURE_ENVIRONMENT", azureEnvironment); //No i18N

      if (accountId != null) {
        JSONObject restApiDetails = null;
        try {
          restApiDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
        } catch (Exception e) {
          logger.log(Level.INFO, "Error while fetching REST API details", e); //No I18n
        }
        if (restApiDetails != null && restApiDetails.has("APPLICATION_CERTIFICATE") && ProductHandler.getExecutionPolicy().optBoolean("SUPPORT_CERT_AUTH_FOR_EXO", false)) {
          creds.put("APPLICATION_ID", restApiDetails.optString("APPLICATION_ID", null));
          creds.put("CERTIFICATE_BASE64", restApiDetails.optString("APPLICATION_CERTIFICATE", null));
          creds.put("CERTIFICATE_KEY", restApiDetails.optString("APPLICATION_CERTIFICATE_PWD", null));
        }
        if (restApiDetails != null) {
          creds.put("TENANT", restApiDetails.optString("O365_ACCOUNT", null));
        }
      }

      this.uniqueId = uniqueId;
      // Computed once from the id, so the session ids for this credential never change.
      offset = (uniqueId * O365SessionHandler.CONST_MULTIPLIER);
    }

    public boolean isDeleted() {
      return isDeleted;
    }

    public String getUsername() {
      return creds.getProperty("USER_NAME"); //No I18N
    }

    public String getPassword() {
      return creds.getProperty("PASSWORD"); //No I18N
    }

    public String getAzureEnvironment() {
      return creds.getProperty("AZURE_ENVIRONMENT"); //No I18N
    }

    public void setPassword(String password) {
      creds.setProperty("PASSWORD", password); //No I18N
    }

    public Properties getCreds() {
      return creds;
    }

    public Long getUniqueId() {
      return uniqueId;
    }

    /**
     * A free-form map kept apart from creds; it returns the previous value, as HashMap.put does.
     */
    public Object setProperty(String property, Object value) {
      return props.put(property, value);
    }

    public Object getProperty(String property) {
      return props.get(property);
    }

    /**
     * Records that a session id has worked, so getFreeSession can hand it out even when creation
     * is not allowed.
     */
    void addSuccessSessions(SessionType sessionType, Long sessionId) {
      switch (sessionType) {
        case EXCHANGE:
          this.successExSessions.add(sessionId);
          break;
        case MSOL:
          this.successMsolSessions.add(sessionId);
          break;
        case AZURE:
          this.successAzureADSessions.add(sessionId);
          break;
        case SKYPE:
          this.successSkypeSessions.add(sessionId);
          break;
        case TEAMS:
          this.successTeamsSessions.add(sessionId);
        default:
          break;
      }
    }

    /**
     * Removes the id from the success set, so a caller not allowed to create sessions skips that
     * slot until it succeeds again.
     */
    void addFailureSession(SessionType sessionType, Long sessionId) {
      switch (sessionType) {
        case EXCHANGE:
          this.successExSessions.remove(sessionId);
          break;
        case MSOL:
          this.successMsolSessions.remove(sessionId);
          break;
        case AZURE:
          this.successAzureADSessions.remove(sessionId);
          break;
        case SKYPE:
          this.successSkypeSessions.remove(sessionId);
          break;
        case TEAMS:
          this.successTeamsSessions.remove(sessionId);
        default:
          break;
      }
    }

    /**
     * Tells whether any session of the type has worked; an unknown type yields false.
     */
    boolean hasSuccessfulSessions(SessionType sessionType) {
      switch (sessionType) {
        case EXCHANGE:
          return !successExSessions.isEmpty();
        case MSOL:
          return !successMsolSessions.isEmpty();
        case AZURE:
          return !successAzureADSessions.isEmpty();
        case SKYPE:
          return !successSkypeSessions.isEmpty();
        case TEAMS:
          return !successTeamsSessions.isEmpty();
        default:
          return false;
      }
    }

    /**
     * The slot index is the id modulo CONST_MULTIPLIER; for example, id 2M+1 with M above the slot
     * count gives slot 1. checkArgument throws IllegalArgumentException if the slot was already
     * free, so a double release is reported instead of passing silently.
     */
    boolean releaseSession(SessionType sessionType, Long sessionId) {
      int sessionIndex = (int) (sessionId % O365SessionHandler.CONST_MULTIPLIER);
      switch (sessionType) {
        case EXCHANGE:
          Preconditions.checkArgument(exchangeSession.get(sessionIndex).compareAndSet(false, true));
          break;
        case MSOL:
          Preconditions.checkArgument(msolSession.get(sessionIndex).compareAndSet(false, true));
          break;
        case AZURE:
          Preconditions.checkArgument(azureSession.get(sessionIndex).compareAndSet(false, true));
          break;
        case SKYPE:
          Preconditions.checkArgument(skypeSession.get(sessionIndex).compareAndSet(false, true));
          break;
        case TEAMS:
          Preconditions.checkArgument(teamsSession.get(sessionIndex).compareAndSet(false, true));
          break;
        default:
          break;
      }
      return false;
    }

    /**
     * Scans slots from low to high and claims the first free one with compareAndSet, so two
     * threads never get the same id. When isAllowedToCreate is false, only slots whose id is in
     * the success set qualify. For example, with offset 2M, slot 0 busy and slot 1 free, the
     * result is 2M+1. SESSIONS_ARE_BUSY means no slot could be claimed.
     */
    public long getFreeSession(SessionType sessionType, boolean isAllowedToCreate) {
      switch (sessionType) {
        case EXCHANGE:
          for (int i = 0; i < maxExchangeSessions; i++) {
            if ((isAllowedToCreate || successExSessions.contains((i + offset))) && exchangeSession.get(i).compareAndSet(true, false)) {
              return (offset + i);
            }
          }
          break;
        case MSOL:
          for (int i = 0; i < MAX_MSOL_SESSIONS; i++) {
            if ((isAllowedToCreate || successMsolSessions.contains((i + offset))) && msolSession.get(i).compareAndSet(true, false)) {
              return (offset + i);
            }
          }
          break;
        case AZURE:
          for (int i = 0; i < MAX_AZURE_SESSIONS; i++) {
            if ((isAllowedToCreate || successAzureADSessions.contains((i + offset))) && azureSession.get(i).compareAndSet(true, false)) {
              return (offset + i);
            }
          }
          break;

        case SKYPE:
          for (int i = 0; i < MAX_SKYPE_SESSIONS; i++) {
            if ((isAllowedToCreate || successSkypeSessions.contains((i + offset))) && skypeSession.get(i).compareAndSet(true, false)) {
              return (offset + i);
            }
          }
          break;
        case TEAMS:
          for (int i = 0; i < MAX_TEAMS_SESSIONS; i++) {
            if ((isAllowedToCreate || successTeamsSessions.contains((i + offset))) && teamsSession.get(i).compareAndSet(true, false)) {
              return (offset + i);
            }
          }
          break;
        default:
          break;
      }
      return O365SessionHandler.SESSIONS_ARE_BUSY;
    }

    /**
     * Reads the slots without claiming any, so the count can be out of date by the time a caller
     * acts on it.
     */
    public int getFreeSessionCount(SessionType sessionType) {
      int count = 0;
      switch (sessionType) {
        case EXCHANGE:
          for (int i = 0; i < maxExchangeSessions; i++) {
            if (exchangeSession.get(i).get()) {
              count += 1;
            }
          }
          break;
        case MSOL:
          for (int i = 0; i < MAX_MSOL_SESSIONS; i++) {
            if (msolSession.get(i).get()) {
              count += 1;
            }
          }
          break;
        case AZURE:
          for (int i = 0; i < MAX_AZURE_SESSIONS; i++) {
            if (azureSession.get(i).get()) {
              count += 1;
            }
          }
          break;
        case SKYPE:
          for (int i = 0; i < MAX_SKYPE_SESSIONS; i++) {
            if (skypeSession.get(i).get()) {
              count += 1;
            }
          }
          break;
        case TEAMS:
          for (int i = 0; i < MAX_TEAMS_SESSIONS; i++) {
            if (teamsSession.get(i).get()) {
              count += 1;
            }
          }
          break;
        default:
          break;
      }
      return count;
    }

    /**
     * Returns the slot count for the type, or 0 for an unlisted type.
     */
    public int getMaxSessionCount(SessionType sessionType) {
      switch (sessionType) {
        case EXCHANGE:
          return maxExchangeSessions;
        case MSOL:
          return MAX_MSOL_SESSIONS;
        case AZURE:
          return MAX_AZURE_SESSIONS;
        case SKYPE:
          return MAX_SKYPE_SESSIONS;
        case TEAMS:
          return MAX_TEAMS_SESSIONS;
        default:
          return 0;
      }
    }

    /**
     * Identity is the unique id alone, so two credentials with the same username but different ids
     * are not equal.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      } else if (this == obj) {
        return true;
      } else if (obj instanceof O365Credential) {
        return ((O365Credential) obj).uniqueId.equals(this.uniqueId);
      }
      return false;
    }

    /**
     * Truncates the Long id to an int, which is consistent with equals comparing ids.
     */
    @Override
    public int hashCode() {
      return this.uniqueId.intValue();
    }

    /**
     * Claims and tears down only the slots that are free now; busy slots are left to their
     * holders. The claimed slots stay false, so getFreeSession never offers them again.
     */
    public void destroyAllSessions() {
      isDeleted = true;
      for (SessionType sessionType : SessionType.values()) {
        switch (sessionType) {
          case EXCHANGE:
            for (int i = 0; i < maxExchangeSessions; i++) {
              if (exchangeSession.get(i).compareAndSet(true, false)) {
                PSNativeHandler.removeExchangeRunSpaceCache(this, (offset + i), new NativeException());
              }
            }
            break;
          case MSOL:
            for (int i = 0; i < MAX_MSOL_SESSIONS; i++) {
              if (msolSession.get(i).compareAndSet(true, false)) {
                PSNativeHandler.removeMSOnlineRunSpaceCache(this, (offset + i), new NativeException());
              }
            }
            break;
          case AZURE:
            for (int i = 0; i < MAX_AZURE_SESSIONS; i++) {
              if (azureSession.get(i).compareAndSet(true, false)) {
                PSNativeHandler.removeAzureADRunSpaceCache(this, (offset + i), new NativeException());
              }
            }
            break;
          case SKYPE:
            for (int i = 0; i < MAX_SKYPE_SESSIONS; i++) {
              if (skypeSession.get(i).compareAndSet(true, false)) {
                PSNativeHandler.removeSkypeRunSpaceCache(this, (offset + i), new NativeException());
              }
            }
            break;
          case TEAMS:
            for (int i = 0; i < MAX_TEAMS_SESSIONS; i++) {
              if (teamsSession.get(i).compareAndSet(true, false)) {
                PSNativeHandler.removeTeamsRunSpaceCache(this, (offset + i), new NativeException());
              }
            }
            break;
          default:
            break;
        }
      }
    }

    /**
     * Applies only to EXCHANGE: the slot list is replaced by limit new free slots, and every other
     * type is ignored.
     */
    public void setMaxSessions(SessionType module, int limit) {
      if (module == SessionType.EXCHANGE) {
        this.maxExchangeSessions = limit;
        this.exchangeSession = O365CredentialProvider.getEmptyList(limit, true);
      }
    }

    public boolean isSecond() {
      return isSecond;
    }

    public void setSecond(boolean second) {
      isSecond = second;
    }
  }

  /**
   * Builds size independent AtomicBooleans, so slots never share state.
   */
  private static List<AtomicBoolean> getEmptyList(int size, boolean defaultValue) {
    List<AtomicBoolean> session = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      session.add(new AtomicBoolean(defaultValue));
    }
    return session;
  }

  /**
   * Time of the last throttled print; it starts at class load, so the first frequent call prints
   * only after 15 minutes.
   */
  private static long lastPrint = System.currentTimeMillis();

  /**
   * A true argument always prints and restarts the throttle window. Each print logs every cached
   * credential, but not temporary ones.
   */
  public static void logSessionInfo(boolean isNotFrequent) {
    // frequent callers are throttled to one print every 15 minutes
    if (isNotFrequent || (TimeUnit.MINUTES.toMillis(15l) < System.currentTimeMillis() - lastPrint)) {
      lastPrint = System.currentTimeMillis();
      Logger logger = Logger.getLogger("O365Logger"); //No I18n
      for (O365Credential credential : UNIQUE_ID_VS_CREDS.values()) {
        logger.info("Session Info :" + credential.toString()); //No I18n
      }
    }
  }
}
