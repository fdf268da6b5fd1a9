/*
 * Delays releasing a merge of two persistent events until every send job produced by that merge
 * has reported release. register releases the merge at once when there are no send jobs. Otherwise
 * it builds a monitor whose atomic counter starts at the job count and gives each job a release
 * handler that decrements it. The handler that brings the counter to zero calls releaseMerge on
 * the durability service. The monitor is reachable only through those handlers.
 */
package jetbrains.youtrack.notifications.durability;

import java.util.concurrent.atomic.AtomicInteger;

import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MergeReleaseMonitor {
  protected static Log log = LogFactory.getLog(MergeReleaseMonitor.class);

  private AtomicInteger dependencies; // number of send jobs that still hold the merge
  private Entity e0;
  private Entity e1;

  private MergeReleaseMonitor(Entity e0, Entity e1) {
    this.e0 = e0;
    this.e1 = e1;
    this.dependencies = new AtomicInteger(0);
  }

  /**
   * The full count is added before any handler is attached, so an early-releasing job cannot bring
   * the counter to zero while others still wait. For three jobs the counter starts at 3 and the
   * merge is released on the third release. sendJobs is iterated twice, so it must be re-iterable.
   */
  private void acquire(Iterable<SendNotificationJob> sendJobs) {
    dependencies.addAndGet(Sequence.fromIterable(sendJobs).count());
    for (SendNotificationJob sendJob : Sequence.fromIterable(sendJobs)) {
      sendJob.setReleaseHandler(new SendJobReleaseHandler(this) {
        protected void release() {
          // decrementAndGet is atomic, so among concurrent releases only the one that lands
          // exactly on zero triggers releaseMerge.
          if (dependencies.decrementAndGet() == 0) {
            releaseMerge(e0, e1);
          }
        }
      });
    }
  }

  public static void register(Entity oldEvent, Entity newEvent, Iterable<SendNotificationJob> sendJobs) {
    // With no send jobs nothing would ever call a release handler, so the merge is released right
    // away.
    if (sendJobs == null || Sequence.fromIterable(sendJobs).isEmpty()) {
      if (log.isDebugEnabled()) {
        log.debug("merge " + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(
            oldEvent, "PersistentEvent")).getId(oldEvent) + "#" + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(
            newEvent, "PersistentEvent")).getId(newEvent) + " didn't produce any send jobs");
      }
      releaseMerge(oldEvent, newEvent);
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("merge " + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(
          oldEvent, "PersistentEvent")).getId(oldEvent) + "#" + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(
          newEvent, "PersistentEvent")).getId(newEvent) + " locked by " + Sequence.fromIterable(sendJobs).count() + " send jobs");
    }
    MergeReleaseMonitor monitor = new MergeReleaseMonitor(oldEvent, newEvent);
    monitor.acquire(sendJobs);
  }

  /**
   * Fetches the "notificationDurability" bean entity, calls releaseMerge on its persistent class
   * and passes the same entity as the last argument.
   */
  private static void releaseMerge(Entity oldEvent, Entity newEvent) {
    ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(
        (Entity) ServiceLocator.getBean("notificationDurability"), "NotificationDurability")).releaseMerge(oldEvent,
        newEvent, (Entity) ServiceLocator.getBean("notificationDurability"));
  }
}
