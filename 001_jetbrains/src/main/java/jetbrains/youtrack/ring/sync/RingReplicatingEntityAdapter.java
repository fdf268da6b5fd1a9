/*
 * Base class for the Hub listeners. It receives synchronous entity events and passes them to the
 * added, updated and removed hooks unless Hub notifications are suspended for the current thread.
 * An update also needs areChangesInterestingForHub to return true.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public abstract class RingReplicatingEntityAdapter<T extends Entity> extends EntityAdapter<T> {

  /**
   * Per-thread flag, false by default. Code that suspends notifications must resume them on the
   * same thread, or later work on that thread stays silent.
   */
  private static ThreadLocal<Boolean> notificationsSuspended = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };

  public void addedSyncBeforeConstraints(T added) {
    if (!notificationsSuspended.get()) {
      added(added);
    }
  }

  public void updatedSync(T old, T current) {
    if (!notificationsSuspended.get() && areChangesInterestingForHub(old, current)) {
      updated(old, current);
    }
  }

  public void removedSync(T removed) {
    if (!notificationsSuspended.get()) {
      removed(removed);
    }
  }

  protected abstract void added(T added);

  protected abstract void updated(T old, T current);

  protected abstract void removed(T removed);

  protected abstract boolean areChangesInterestingForHub(T old, T current);

  public static void suspendRingNotificationsForThread() {
    notificationsSuspended.set(true);
  }

  public static boolean areRingNotificationsForThreadSuspended() {
    return notificationsSuspended.get();
  }

  public static void resumeRingNotificationsForThread() {
    notificationsSuspended.set(false);
  }
}
