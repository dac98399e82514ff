package com.calvodex.o365.server.powershell;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single worker thread that drains the shared priority queue. For each entry it acquires the
 * required sessions, then either starts execution or releases what it got and requeues the entry.
 */
public class NativeExecutionQueue extends Thread {
  private static volatile NativeExecutionQueue nativeExecutionQueue;
  /**
   * Reversing compareTo makes poll return the element that compareTo ranks highest. 11 is only the
   * starting capacity; the queue grows without bound.
   */
  private static PriorityBlockingQueue<QueueObject> priorityQueue = new PriorityBlockingQueue<>(11, new Comparator<QueueObject>() {
    @Override
    public int compare(QueueObject o1, QueueObject o2) {
      return o2.compareTo(o1);
    }
  });

  private static Logger logger = Logger.getLogger("O365Logger");

  /**
   * A terminated thread cannot be restarted, so a new instance replaces it. The queue is static,
   * so pending entries carry over to the new instance.
   */
  public static synchronized NativeExecutionQueue getInstance() {
    if (nativeExecutionQueue == null || nativeExecutionQueue.getState() == Thread.State.TERMINATED) {
      nativeExecutionQueue = new NativeExecutionQueue();
    }
    return nativeExecutionQueue;
  }

  public static String getQueueInfo() {
    return priorityQueue.toString();
  }

  /**
   * Synchronized so that start() is called at most once, and only on a thread that is still NEW.
   * The entry goes to the queue's current thread, under the lock its end is decided in: this one
   * may have ended meanwhile.
   */
  public QueueObject addToQueue(QueueObject queueObject) {
    synchronized (NativeExecutionQueue.class) {
      priorityQueue.add(queueObject);
      NativeExecutionQueue queue = getInstance();
      if (queue.getState() == Thread.State.NEW) {
        queue.start();
      }
    }
    return queueObject;
  }

  public boolean removeFromQueue(QueueObject queueObject) {
    // Only a waiting entry is taken; one the worker has polled keeps its sessions for the worker.
    boolean removed = priorityQueue.remove(queueObject);
    // free any acquired sessions
    if (removed && queueObject.executingThread == null) {
      // queueObject has not began to start any work so we need to free the sessions
      if (queueObject.sessionInfo != null) {
        queueObject.sessionInfo.releaseSession();
      }
      for (O365SessionHandler.SessionInfo sessionInfo : queueObject.sessionInfos) {
        sessionInfo.releaseSession();
      }
    }
    return removed;
  }


  /**
   * True once the queue is empty; the thread is then no longer the queue's, so that work added
   * later starts a new one.
   */
  private static synchronized boolean hasEnded() {
    if (priorityQueue.isEmpty()) {
      nativeExecutionQueue = null;
      return true;
    }
    return false;
  }

  @Override
  public void run() {
    // The loop ends once the queue is empty, and the thread then terminates.
    while (!hasEnded()) {
      QueueObject queueObject = priorityQueue.poll();
      if (queueObject == null) { // removeFromQueue took the last entry after hasEnded
        continue;
      }
      try {
        boolean holdGeneration = queueObject.holdReportGeneration();
        boolean localGeneration = queueObject.requiredSessions.length == 0;
        // True when a session type repeats, e.g. [EXCHANGE, EXCHANGE]: the distinct count is 1,
        // not 2.
        boolean isMultiSessionCollection = Arrays.stream(queueObject.requiredSessions).distinct().count() != queueObject.requiredSessions.length;
        Job job = queueObject.getJob();
        // A job already in error fails at once, before any session is acquired.
        if ((job != null && job.isHasError())) {
          queueObject.onFailed(new IllegalStateException(queueObject.getJob().getMessage()));
          continue;
        }
        int i = 0;
        // A do-while, so local generation (zero required types) still makes one pass and acquires
        // everything in a single call. Otherwise each pass acquires one required type, indexed by
        // i.
        do {
          O365SessionHandler.SessionInfo sessionInfo = null;
          O365SessionHandler.SessionType sessionType = null;

          if (!localGeneration) {
            sessionType = queueObject.requiredSessions[i];
          }

          // A secondary credential first tries the primary account's credential. The credential
          // switches to the primary only if acquisition succeeds, and later passes then use it.
          if ((job == null || job.canResume()) && queueObject.credential != null && queueObject.credential.isSecond() && !holdGeneration && queueObject.proceedExecution(queueObject.credential)) { // Create reports using primary sessions
            try {
              O365CredentialProvider.O365Credential primaryCred = Office365Handler.getCredential(Long.parseLong(queueObject.credential.getCreds().get("O365_ACCOUNT_ID").toString()), RoleHandler.getDefaultAdminUserId());
              if (queueObject.proceedExecution(primaryCred)) {
                O365SessionHandler.SessionInfo sessionInfo1 = null;
                if (localGeneration) {                // local report generation req all the session available
                  sessionInfo1 = PSNativeHandler.acquireSessions(primaryCred, queueObject.isAllowedToCreate, queueObject.requiredSessions);
                } else {
                  sessionInfo1 = PSNativeHandler.acquireSessions(primaryCred, queueObject.isAllowedToCreate, new O365SessionHandler.SessionType[]{sessionType});
                }

                if (sessionInfo1 != null) { // sessions acquired, switch to the primary credential
                  queueObject.credential = primaryCred;
                  sessionInfo = sessionInfo1;
                }
              } else {
                logger.fine("Primary sessions occupied..");
              }
            } catch (DataAccessException e) {
              e.printStackTrace();
            }
          }
          if (sessionInfo == null) {
            if ((job == null || job.canResume()) && !holdGeneration && queueObject.proceedExecution(queueObject.credential)) { // Create reports using the queue object's own credential
              if (localGeneration) {                // local report generation req all the session available
                sessionInfo = PSNativeHandler.acquireSessions(queueObject.credential, queueObject.isAllowedToCreate, queueObject.requiredSessions);
              } else {
                sessionInfo = PSNativeHandler.acquireSessions(queueObject.credential, queueObject.isAllowedToCreate, new O365SessionHandler.SessionType[]{sessionType});
              }
            } else if (queueObject.holdReportGeneration()) {
              logger.log(Level.FINEST, "Archiving is in progress, or some other reports are using the base table"); //No I18N
            }
          }

          // A partial acquisition stops the loop. Sessions gathered so far are released in the
          // else branch.
          if (sessionInfo == null) { // unable to acquire session
            break;
          }

          queueObject.sessionInfos.add(sessionInfo);
        } while (++i < queueObject.requiredSessions.length);

        // Needs size > 0 because local generation has zero required types.
        if (queueObject.sessionInfos.size() > 0 && queueObject.sessionInfos.size() >= queueObject.requiredSessions.length) {
          if (queueObject.requiredSessions.length < 2) {
            // Removed from the list so the failure path below does not release it twice.
            queueObject.sessionInfo = queueObject.sessionInfos.remove(0);
          } else if (!isMultiSessionCollection) { // distinct session types, merged into a single session info
            queueObject.sessionInfo = new O365SessionHandler.SessionInfo(queueObject.credential);
            for (O365SessionHandler.SessionInfo each : queueObject.sessionInfos) {
              for (Map.Entry<O365SessionHandler.SessionType, Long> session : each.acquiredSessions.entrySet()) {
                queueObject.sessionInfo.addSessionId(session.getKey(), session.getValue());
              }
              // The merged info now holds these sessions, so releasing the original frees none twice.
              each.acquiredSessions.clear();
            }
          }

          // report execution starts
          try {
            queueObject.onSessionPrepared();
          } catch (Exception e) {
            // Releases everything and reports the failure instead of requeueing.
            logger.log(Level.INFO, e.getMessage(), e);
            // report execution failed
            if (queueObject.sessionInfo != null) {
              queueObject.sessionInfo.releaseSession();
            }
            for (O365SessionHandler.SessionInfo session : queueObject.sessionInfos) {
              session.releaseSession();
            }

            queueObject.onFailed(e);
          }
        } else {
          if (queueObject.sessionInfo != null) {
            queueObject.sessionInfo.releaseSession();
          }
          // The list is emptied so the retry starts with no sessions.
          Iterator<O365SessionHandler.SessionInfo> itr = queueObject.sessionInfos.iterator();
          while (itr.hasNext()) {
            O365SessionHandler.SessionInfo session = itr.next();
            session.releaseSession();
            itr.remove();
          }

          // Backs off 2000 ms for multi-session entries and 200 ms otherwise. This blocks the
          // whole worker.
          SchedulerUtil.safeSleep(queueObject.requiredSessions.length > 1 ? 2000 : 200);
          queueObject.addAgainIfPossible();
        }
      } catch (NativeException e) {
        queueObject.onFailed(e);
      }
    }
  }
}
