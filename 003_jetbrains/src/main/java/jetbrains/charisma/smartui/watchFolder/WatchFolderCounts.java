/*
 * Produces issue counts for watch folders for the current user and, while some counts are not
 * ready, drives a polling timer through a four-state cycle. count returns "?" for a folder whose
 * size is not yet known and queues that folder in processing. update later recounts the queued
 * folders, reports the finished ones in the caller's map and drops them. updateFinished and
 * countRequested only change the state, and executeCommand turns a pending state into a timer stop
 * or a five-second start.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

public class WatchFolderCounts {

  public enum State {
    STARTED,
    STOPPING,
    STOPPED,
    STARTING,
  }

  public TimerControlledObject timer;
  /**
   * Folders whose count came back as -1 and still wait for a result; update removes each one once
   * its count is known.
   */
  public Set<Entity> processing = SetSequence.fromSet(new HashSet<Entity>());
  private Entity contextProject;
  private State state;

  public WatchFolderCounts(TimerControlledObject timer, final Entity contextProject) {
    this.timer = timer;
    this.contextProject = contextProject;
    // Starts in STARTED, so the first updateFinished that finds processing empty moves to
    // STOPPING.
    this.state = State.STARTED;
  }

  public String count(final Entity folder) {
    int c = SizeUtil.count(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).getIssues(CurrentUserResidence.getResident(), new Context(), false, folder));
    synchronized (WatchFolderCounts.this) {
      if (c == -1) {
        SetSequence.fromSet(processing).addElement(folder);
        countRequested(folder);
      }
    }
    return (c != -1 ? String.valueOf(c) : "?");
  }

  public void update(Map<Entity, Integer> processedFolders) {
    synchronized (WatchFolderCounts.this) {
      Set<Entity> removed = SetSequence.fromSet(new HashSet<Entity>());
      for (Entity folder : SetSequence.fromSet(processing)) {
        int c = -1;
        if (!(EntityOperations.equals(folder, null))) {
          c = SizeUtil.count(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).getIssues(CurrentUserResidence.getResident(), new Context(), false, folder));
        } else {
          SetSequence.fromSet(removed).addElement(folder);
        }
        // Only folders with a known count go into the map. Their keys are then removed from
        // processing, so a folder still at -1 stays queued for the next update.
        if (c != -1) {
          MapSequence.fromMap(processedFolders).put(folder, c);
        }
      }
      SetSequence.fromSet(processing).removeSequence(SetSequence.fromSet(MapSequence.fromMap(processedFolders).keySet()));
      SetSequence.fromSet(processing).removeSequence(SetSequence.fromSet(removed));
      updateFinished();
    }
  }

  public void countRequested(final Entity folder) {
    // Only a STOPPED counter reacts: it queues the folder and becomes STARTING, which the next
    // executeCommand turns into timer.start.
    switch (state) {
      case STOPPED:
        SetSequence.fromSet(processing).addElement(folder);
        state = State.STARTING;
        break;
      default:
        break;
    }
  }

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

  public boolean isInState(State state) {
    if (this.state == state) {
      return true;
    }
    return false;
  }

  public State _state() {
    return state;
  }
}
