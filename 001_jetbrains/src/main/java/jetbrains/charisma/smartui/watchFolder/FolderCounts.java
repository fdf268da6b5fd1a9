/*
 * Tracks folders whose issue counts are not ready yet and drives a polling timer through a
 * four-state cycle. count returns the rough count or "?" and queues the folder when the count is
 * -1. update later recomputes queued folders into the caller's map and drops the ones that
 * resolved or were removed. executeCommand then applies a pending transition by stopping the timer
 * or starting it with a five-second period. count and update change the queue and the state while
 * holding this object's lock.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Period;

public class FolderCounts {
  protected static Log log = LogFactory.getLog(FolderCounts.class);
  private FolderCounts.State state;
  /**
   * Started and stopped only from executeCommand.
   */
  public TimerControlledObject timer;
  /**
   * Folders awaiting a real count. It is shared between count and update and guarded by this
   * object's lock.
   */
  public Set<Entity> processing = SetSequence.fromSet(new HashSet<Entity>());
  private Entity contextFolder;
  
  public FolderCounts(TimerControlledObject t, Entity contextFolder) {
    this.timer = t;
    this.contextFolder = contextFolder;
    state = State.STARTED;
  }
  
  public String count(final Entity folder) {
    // The rough count is computed outside the lock; -1 is treated as "not available yet".
    int c = QueryOperations.roughCount(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getIssues(CurrentUserResidence.getResident(), new Context(), false, folder));
    synchronized (this) {
      if (c == -1) {
        // A folder that has not been flushed is not queued. Instead, a warning is logged with a
        // stack trace.
        if (!(EntityOperations.isNew(folder))) {
          // Queued before countRequested; the duplicate add in the STOPPED branch has no effect on
          // a set.
          SetSequence.fromSet(processing).addElement(folder);
          this.countRequested(folder);
        } else if (log.isWarnEnabled()) {
          log.warn("Count for unflushed WatchFolder requested", new Throwable());
        }
      }
    }
    // For example, c = 12 yields "12" and c = -1 yields "?".
    return ((c != -1 ? String.valueOf(c) : "?"));
  }
  
  /**
   * processedFolders is filled in for the caller. Any key already in it, including one put there
   * beforehand, is also dropped from the queue.
   */
  public void update(final Map<Entity, Integer> processedFolders) {
    synchronized (this) {
      Set<Entity> removed = SetSequence.fromSet(new HashSet<Entity>());
      for (Entity folder : SetSequence.fromSet(processing)) {
        int c = -1;
        // Null or removed folders are dropped from the queue without getting an entry in the map.
        if (EntityOperations.equals(folder, null) || EntityOperations.isRemoved(folder)) {
          SetSequence.fromSet(removed).addElement(folder);
        } else {
          c = QueryOperations.roughCount(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getIssues(CurrentUserResidence.getResident(), new Context(), false, folder));
        }
        // A folder whose count is still -1 stays queued for the next update.
        if (c != -1) {
          MapSequence.fromMap(processedFolders).put(folder, c);
        }
      }
      SetSequence.fromSet(processing).removeSequence(SetSequence.fromSet(MapSequence.fromMap(processedFolders).keySet()));
      SetSequence.fromSet(processing).removeSequence(SetSequence.fromSet(removed));
      this.updateFinished();
    }
  }
  
  /**
   * Only STOPPED moves to STARTING, so a request during STOPPING does not restart the timer.
   */
  public void countRequested(Entity folder) {
    switch (state) {
      case STOPPED:
        SetSequence.fromSet(processing).addElement(folder);
        state = State.STARTING;
        break;
      default:
        break;
    }
  }
  
  /**
   * Only STARTED with an empty queue moves to STOPPING; in other states the call does nothing.
   */
  public void updateFinished() {
    switch (state) {
      case STARTED:
        if (QueryOperations.isEmpty(processing)) {
          state = State.STOPPING;
        }
        break;
      default:
        break;
    }
  }
  
  /**
   * Example cycle: STARTED with an empty queue after update goes to STOPPING, and this call stops
   * the timer and sets STOPPED. The next -1 count sets STARTING, and this call starts the timer
   * and sets STARTED.
   */
  public void executeCommand() {
    switch (state) {
      case STOPPING:
        timer.stop();
        state = State.STOPPED;
        break;
      case STARTING:
        timer.start(Period.seconds(5));
        state = State.STARTED;
        break;
      default:
        break;
    }
  }
  
  public boolean isInState(State s) {
    if (state == s) {
      return true;
    }
    return false;
  }
  
  public State _state() {
    return state;
  }
  
  public enum State {
    STARTED,
    STOPPING,
    STOPPED,
    STARTING;
  }
}
