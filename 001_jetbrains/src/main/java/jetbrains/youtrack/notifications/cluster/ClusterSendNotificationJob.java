/*
 * Queued send job for cluster digests that combines with a job it replaces, so one message carries
 * both jobs' changes. schedule hands the job to the notificationJobProcessor bean.
 */
package jetbrains.youtrack.notifications.cluster;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.sending.MergableSendNotificationJob;
import jetbrains.youtrack.notifications.sending.NotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;

public abstract class ClusterSendNotificationJob extends MergableSendNotificationJob {
  private ClusterNotificationData data;

  public ClusterSendNotificationJob(String id, Entity from, Entity to, Entity issue, NotificationHeader header, ClusterNotificationData data) {
    super(id, from, to, issue, header);
    this.data = data;
  }

  /**
   * The old job must also be a ClusterSendNotificationJob. Release handlers are chained only when
   * both jobs have one, and the old job's data is merged into this job's data in every case.
   */
  @Override
  public void merge(MergableSendNotificationJob oldJob) {
    ClusterSendNotificationJob droppedJob = (ClusterSendNotificationJob) oldJob;
    if (releaseHandler != null && droppedJob.releaseHandler != null) {
      releaseHandler.setMergedHandler(droppedJob.releaseHandler);
    }
    data.merge(droppedJob.data);
  }

  public void schedule() {
    ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queueIn(this);
  }
}
