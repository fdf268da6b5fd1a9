/*
 * Groups newly stored events into delayed merging jobs so that a run of changes by one author on
 * an issue is analysed as one pack. add passes a job to queueIn, which holds the processor lock
 * while it queues the job with the shared delay. It then either stretches the new job back over
 * the pending job it gets back or, when the authors differ, requeues that older job alone. A job
 * that runs loads the events between its first and last id in a transaction and hands them to
 * MergedEventAnalyzer.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.DefaultExceptionHandler;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.durability.NotificationDurabilityFeatureFlag;
import jetbrains.youtrack.notifications.durability.NotificationDurabilityImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class EventMergingJobProcessor extends BeanContainerAwareSingleThreadDelegatingJobProcessor {
  /**
   * Delay passed to the inherited queueIn. It is static and not final, so setTimeToWaitBeforeMerge
   * changes it for every job queued afterwards.
   */
  private static long DEFAULT_TIME_TO_WAIT_BEFORE_MERGE = 60000;
  private static final String MERGE_JOB_PROCESSOR_TIMOEOUT = "jetbrains.youtrack.mergejobprocessor.timeout";

  protected static Log log = LogFactory.getLog(EventMergingJobProcessor.class);

  private EventMergingJobProcessor() {
    super("EventMergingJobProcessor");
    setExceptionHandler(new DefaultExceptionHandler());
    start();
  }

  private class EventMergingJob extends CharismaJob {
    private long firstEventId;
    private long lastEventId;
    private Entity issue;
    private Entity author;

    /**
     * A new job covers only its own event: the first and last id both start as that event's id,
     * and the author comes from the event for the merge decision in queueIn.
     */
    private EventMergingJob(@NotNull Entity issue, @NotNull Entity pEvent) {
      super(issue);
      this.issue = issue;
      author = AssociationSemantics.<Entity>getToOne(pEvent, "author");
      firstEventId = DnqUtils.<PersistentEventImpl>getPersistentClassInstance(pEvent, "PersistentEvent").getId(pEvent);
      lastEventId = DnqUtils.<PersistentEventImpl>getPersistentClassInstance(pEvent, "PersistentEvent").getId(pEvent);
    }

    protected void execute() throws Throwable {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          MergedEventAnalyzer.analyze(getMergedEvents());
        }
      });
    }

    /**
     * Widens this job backwards to start at the earlier job's first id while its own last id
     * stays, so a job for ids 10..12 merged into a job for 15 gives 10..15.
     */
    public void merge(EventMergingJob previous) {
      firstEventId = previous.firstEventId;
    }

    /**
     * The id range must yield exactly one pack; zero packs or several packs stop the job with
     * IllegalStateException.
     */
    private MergedEvents getMergedEvents() {
      Iterator<MergedEvents> it = Sequence.fromIterable(EventMethods.<MergedEvents>getMergedEventsWithMultipliedAddEvent(issue, firstEventId, lastEventId, getAuthor())).iterator();
      if (it.hasNext()) {
        MergedEvents result = it.next();
        if (it.hasNext()) {
          throw new IllegalStateException("Merging job has to generate precisely 1 event pack, generated pack number: more than 1");
        }
        return result;
      } else {
        throw new IllegalStateException("Merging job has to generate precisely 1 event pack, generated pack number: 0");
      }
    }

    public Entity getAuthor() {
      return author;
    }
  }

  public void add(Entity event) {
    PersistentEventImpl persistentEventClazz = DnqUtils.getPersistentClassInstance(event, "PersistentEvent");
    Entity issue = persistentEventClazz.getIssue(event);
    // Events without an issue are dropped and never queued.
    if (!EntityOperations.equals(issue, null)) {
      queueIn(new EventMergingJob(issue, event), event);
    }
  }

  public void queueIn(EventMergingJob newJob, Entity event) {
    synchronized (this) {
      Job j = queueIn(newJob, DEFAULT_TIME_TO_WAIT_BEFORE_MERGE);
      // A non-null result is handled as an earlier pending job; null means nothing was pending, so
      // only the merge start is recorded.
      if (j != null) {
        EventMergingJob oldJob = (EventMergingJob) j;
        // Different authors are not merged: the older job gets an id built from its range, such as
        // 10#12, and is queued again by itself, and a merge start is recorded for this event.
        if (isNotEqual(oldJob.getAuthor(), newJob.getAuthor())) {
          oldJob.setId(oldJob.firstEventId + "#" + oldJob.lastEventId);
          registerMergeStart(event);
          queue(oldJob);
        } else {
          // Same author, where two null authors count as equal: the new job inherits the old job's
          // start, so one analysis covers both.
          newJob.merge(oldJob);
        }
      } else {
        registerMergeStart(event);
      }
    }
  }

  /**
   * Does nothing unless the durability feature flag is on; otherwise it records on the
   * notificationDurability entity that merging began for this event.
   */
  public static void registerMergeStart(Entity event) {
    NotificationDurabilityFeatureFlag flag = (NotificationDurabilityFeatureFlag) ServiceLocator.getBean("notificationDurabilityFeatureFlag");
    if (flag.isEnabled()) {
      NotificationDurabilityImpl durabilityImpl = DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("notificationDurability")), "NotificationDurability");
      durabilityImpl.registerMergeStart(event, (Entity) ServiceLocator.getBean("notificationDurability"));
    }
  }

  public static void setTimeToWaitBeforeMerge(long time) {
    if (log.isInfoEnabled()) {
      log.info("Applying event merge idle time " + time);
    }
    DEFAULT_TIME_TO_WAIT_BEFORE_MERGE = time;
  }

  public static long getTimeToWaitBeforeMerge() {
    return DEFAULT_TIME_TO_WAIT_BEFORE_MERGE;
  }

  public static void initTimeToWait() {
    try {
      // Long.getLong keeps the current delay when the system property is absent or not a valid
      // long, and anything thrown is only logged.
      setTimeToWaitBeforeMerge(Long.getLong(MERGE_JOB_PROCESSOR_TIMOEOUT, DEFAULT_TIME_TO_WAIT_BEFORE_MERGE));
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Error parsing " + MERGE_JOB_PROCESSOR_TIMOEOUT, e);
      }
    }
  }

  /**
   * Null-safe inequality: two nulls are equal, while a null and a non-null differ.
   */
  private static boolean isNotEqual(Object first, Object second) {
    return (first != null) ? (!first.equals(second)) : (first != second);
  }
}
