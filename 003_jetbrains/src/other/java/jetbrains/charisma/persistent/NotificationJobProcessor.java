/*
 * Runs notification jobs on a pooled thread processor named "NotificationJobProcessor", through a
 * single instance that is created, given a default exception handler and started when the class
 * loads. queueIn delays each job by a shared wait time, one minute by default. When the inherited
 * queueIn returns a job and both the returned and the new job are SendNotificationJob, the new job
 * takes the returned job's v0 and the union of both reasons.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;

import jetbrains.charisma.notificationTemplates.Reason;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationJobProcessor extends DelegatingJobProcessor<ThreadJobProcessor> {
  private static NotificationJobProcessor instance = new NotificationJobProcessor();
  /**
   * 1000 × 60 = 60000 ms, that is one minute. It is a static shared by every caller.
   */
  private static long DEFAULT_TIME_TO_WAIT_BEFORE_SEND = 1000L * 60L;

  private NotificationJobProcessor() {
    super(ThreadJobProcessorPool.getOrCreateJobProcessor("NotificationJobProcessor"));
    setExceptionHandler(new DefaultExceptionHandler());
    start();
  }

  public void queueIn(CharismaJob job) {
    synchronized (this) {
      // Runs under the instance lock, so the queueing and the field merge below happen as one step
      // with respect to other queueIn calls.
      Job j = queueIn(job, DEFAULT_TIME_TO_WAIT_BEFORE_SEND);
      if (j != null && j instanceof SendNotificationJob && job instanceof SendNotificationJob) {
        SendNotificationJob newJob = (SendNotificationJob) job;
        SendNotificationJob oldJob = (SendNotificationJob) j;
        if (log.isInfoEnabled()) {
          log.info("replacing in job " + newJob + " issue " + newJob.v0 + " with " + oldJob.v0 + " from old job");
        }
        // The new job keeps the returned job's v0 in place of its own, and its reason becomes the
        // union of both.
        newJob.v0 = oldJob.v0;
        newJob.reason = Reason.union(newJob.reason, oldJob.reason);
      }
    }
  }

  public static NotificationJobProcessor getInstance() {
    return instance;
  }

  /**
   * Affects only queueIn calls made after it. Jobs already queued keep the delay they were given.
   */
  public static void setTimeToWaitBeforeSend(long time) {
    DEFAULT_TIME_TO_WAIT_BEFORE_SEND = time;
  }

  public static long getTimeToWaitBeforeSend() {
    return DEFAULT_TIME_TO_WAIT_BEFORE_SEND;
  }

  protected static Log log = LogFactory.getLog(NotificationJobProcessor.class);
}
