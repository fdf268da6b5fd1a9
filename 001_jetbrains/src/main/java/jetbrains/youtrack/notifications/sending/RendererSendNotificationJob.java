/*
 * Holds a reason, template data and a renderer. The constructor stores the reason in the data
 * under "reason", render passes the data and a component type to the renderer, and merge folds a
 * replaced job's reason and data into this one.
 */
package jetbrains.youtrack.notifications.sending;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.jobs.Reason;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

/**
 * Sends a notification whose parts are rendered from template data by the renderer of the job that
 * made it. A later job for the same id takes over the reasons and data of the one it replaces.
 */
public class RendererSendNotificationJob extends MergableSendNotificationJob {
  private Reason reason;
  private NotificationTemplateData data;
  private NotificationTemplateRenderer renderer;

  public RendererSendNotificationJob(String id, Object analyzerJobId, Entity from, Entity to, Entity issue, NotificationHeader header, Reason reason, NotificationTemplateData data, NotificationTemplateRenderer renderer) {
    super(id, from, to, issue, header);
    this.reason = reason;
    this.data = data;
    this.renderer = renderer;
    if (reason != null) {
      // The header is handed to the reason before the reason is stored in the data; a null reason
      // leaves the data without a "reason" entry.
      reason.adapt(header);
      data.set("reason", reason);
    }
  }

  protected String render(NotificationComponentType componentType) {
    // The renderer must be a FreemarkerTemplateRenderer, or this cast fails.
    return ((FreemarkerTemplateRenderer) renderer).render(data, componentType);
  }

  public void merge(MergableSendNotificationJob oldJob) {
    RendererSendNotificationJob droppedJob = (RendererSendNotificationJob) oldJob;
    // Reasons are united only when both jobs have one; otherwise this job keeps its own reason, or
    // none. The data are merged in either case.
    if (reason != null && droppedJob.reason != null) {
      reason = Reason.union(reason, droppedJob.reason);
      data.set("reason", reason);
    }
    data.merge(droppedJob.data);
  }
}
