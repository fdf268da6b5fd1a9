/*
 * Maintains the stored events across the whole store. Deletion removes them in transactions of up
 * to PACK_SIZE. Recreation asks a RecreateHistoryItemQueueBuilder for time-ordered history items
 * and writes an ADD event through the entity type's ChangeHandler for each creation item,
 * PACK_SIZE items per transaction. removeRecreateEventsUserJob and addRecreateEventUserJob go in
 * pairs: heldBack counts the open holds, and the silent recreation job is queued only when the
 * last hold is released.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bulk work on the stored events: who changed an old entity version and when, deleting all
 * events, and adding the creation events that entities made without events (by imports) lack.
 * Recreation after an import runs as a background job; the job is held back while an import is
 * running.
 */
public class EventImportUtil {
  private static final Log log = LogFactory.getLog(EventImportUtil.class);
  private static final String RECREATE_JOB_NAME = "Recreate events";
  /**
   * Limits the items per transaction for both deletion and recreation, so each transaction stays
   * bounded.
   */
  private static final int PACK_SIZE = 1000;
  /**
   * Counts the unreleased holds; it is read and written only inside the two synchronized methods.
   */
  private static int heldBack = 0;

  private EventImportUtil() {
  }

  public static Long getHistoryUpdated(Entity version) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(version, "Issue")).getHistoryUpdated(version);
  }

  public static Entity getHistoryUpdatedBy(Entity version) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(version, "Issue")).getHistoryUpdatedBy(version);
  }

  public static void deleteAllPeristentEvents(String actionName) {
    // An array, so that the anonymous transaction body can report how many it removed; starting at
    // PACK_SIZE makes the loop run at least once.
    final int[] deleted = {PACK_SIZE};
    int total = 0;
    // A full pack means more may remain, and a short pack ends the loop. With 2000 events the
    // packs are 1000, 1000, then 0, for a total of 2000.
    while (deleted[0] == PACK_SIZE) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The pack is collected first, so nothing is removed while the query is still being
          // iterated.
          List<Entity> pack = new ArrayList<Entity>();
          for (Entity event : QueryOperations.take(QueryOperations.queryGetAll("PersistentEvent"), PACK_SIZE)) {
            pack.add(event);
          }
          for (Entity event : pack) {
            EntityOperations.remove(event);
          }
          deleted[0] = pack.size();
        }
      });
      total += deleted[0];
    }
    if (log.isInfoEnabled()) {
      log.info(actionName + ": deleted " + total + " events");
    }
  }

  /**
   * Adds an ADD event for every issue, comment, attachment and work item that has none, dated
   * when it was created. With silent set the events carry the silent-apply marker, so that nobody
   * is notified of old changes.
   */
  public static void recreateAllPersistentEvents(String actionName, boolean silent) {
    AbstractHistoryItemQueueBuilder builder = new RecreateHistoryItemQueueBuilder(actionName);
    builder.populate();
    final PriorityQueue<HistoryItem> queue = builder.toQueue();
    // When not silent the marker is null, and the recreated events carry no marker.
    final EventMarker marker = (silent ? (EventMarker) ServiceLocator.getBean("silentApplyEventMarker") : null);
    final EventIssueListener listener = (EventIssueListener) ServiceLocator.getBean("eventIssueListener");
    final int[] created = {0};
    while (!(queue.isEmpty())) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Each transaction takes at most PACK_SIZE queued items, including items that create
          // nothing; the outer loop opens new transactions until the queue is empty.
          for (int i = 0; i < PACK_SIZE && !(queue.isEmpty()); i++) {
            HistoryItem item = queue.poll();
            // items holding an existing event keep it as it is
            if (EntityOperations.equals(item.getVersionBefore(), null) && !(EntityOperations.equals(item.getVersionAfter(), null))) {
              // Entity types with no registered handler get no event and are not counted.
              ChangeHandler handler = listener.getHandler(item.getVersionAfter());
              if (handler != null) {
                handler.createEvent(item.getVersionAfter(), item.getAuthor(), EventTypeImpl.ADD.get(), item.getTimestamp(), null, marker);
                created[0]++;
              }
            }
          }
        }
      });
    }
    if (log.isInfoEnabled()) {
      log.info(actionName + ": created " + created[0] + " events");
    }
  }

  public static synchronized void removeRecreateEventsUserJob() {
    heldBack++;
  }

  public static synchronized void addRecreateEventUserJob() {
    // A release with no hold open leaves the count at zero, so an unpaired call still queues the
    // job.
    if (heldBack > 0) {
      heldBack--;
    }
    // The job is registered with the container under RECREATE_JOB_NAME and runs recreation in
    // silent mode.
    if (heldBack == 0) {
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          recreateAllPersistentEvents(RECREATE_JOB_NAME, true);
        }
      }, RECREATE_JOB_NAME);
    }
  }
}
