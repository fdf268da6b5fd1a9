/*
 * Fills one priority queue with history items from five sources in a fixed order: persistent
 * events first, then issues, comments, attachments, and work items last. Each source is
 * implemented by a subclass. The batched populate helper splits an entity list into transactions
 * of at most PACK_SIZE entities and logs progress after each one. toQueue hands out the queue
 * itself once filling is done.
 */
package jetbrains.charisma.event;

import java.util.List;
import java.util.PriorityQueue;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects the history of events, issues, comments, attachments and work items into one queue
 * ordered by time. Subclasses say what each step adds.
 */
public abstract class AbstractHistoryItemQueueBuilder {
  private static Log builderLog = LogFactory.getLog(AbstractHistoryItemQueueBuilder.class);
  private static final int PACK_SIZE = 1000;
  protected final String actionName;
  /**
   * The queue has no comparator, so HistoryItem's natural order decides polling order. toQueue
   * returns this live queue, not a copy.
   */
  protected final PriorityQueue<HistoryItem> queue = new PriorityQueue<HistoryItem>();

  public AbstractHistoryItemQueueBuilder(String actionName) {
    this.actionName = actionName;
  }

  public void populate() {
    populateWithPersistentEvents();
    populateWithIssues();
    populateWithComments();
    populateWithAttachments();
    populateWithWorkItems();
  }

  public PriorityQueue<HistoryItem> toQueue() {
    return queue;
  }

  protected abstract void populateWithPersistentEvents();

  protected abstract void populateWithIssues();

  protected abstract void populateWithComments();

  protected abstract void populateWithAttachments();

  protected abstract void populateWithWorkItems();

  /**
   * Runs the action on every entity, a pack of entities per transaction, and logs the progress
   * with msg (count done, speed in entities a second, estimated finish).
   */
  protected void populate(String msg, String actionName, final List<Entity> entities, final _FunctionTypes._void_P1_E0<Entity> action) {
    final long start = System.currentTimeMillis();
    int done = 0;
    // An empty list skips the loop, so nothing runs and nothing is logged.
    while (done < entities.size()) {
      final int from = done;
      // Example: 2500 entities run as [0,1000), [1000,2000) and [2000,2500), each in its own
      // transaction.
      final int to = Math.min(entities.size(), done + PACK_SIZE);
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          for (Entity entity : entities.subList(from, to)) {
            action.invoke(entity);
          }
        }
      });
      done = to;
      if (builderLog.isInfoEnabled()) {
        // At least one millisecond, so the speed never divides by zero.
        long spent = Math.max(1L, System.currentTimeMillis() - start);
        double speed = done * 1000.0 / spent;
        // The finish estimate scales the elapsed time by total over done. With 1000 of 4000 done
        // after 5 s, the estimate is start plus 20 s.
        long finish = start + (long) (spent * (entities.size() / (double) done));
        builderLog.info(actionName + ": " + String.format(msg, done, speed, new java.util.Date(finish)));
      }
    }
  }
}
