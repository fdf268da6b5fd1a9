/*
 * Base for notifications sent at once to a single recipient rather than found through watch rules.
 * execute checks the recipient, then builds the header, template data, a composed id and a
 * renderer, and queues one send job with the processor bean. Subclasses change the outcome through
 * the overridable hooks for header, suffix, issue, extra template data and recipient check.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;
import jetbrains.youtrack.notifications.sending.RendererSendNotificationJob;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerData;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

public abstract class NotificationInstantJob implements GenerateSendJob {
  private Entity from;
  private Entity to;
  protected Reason reason; // TODO: think about reasons for any notification

  public NotificationInstantJob(Entity from, Entity to) {
    this.from = from;
    this.to = to;
    reason = null;
  }

  /**
   * Nothing is queued for a recipient who fails shouldNotify; the header is computed before the
   * data, and createTemplateData asks for it again, so getHeader should return the same value both
   * times.
   */
  public void execute() {
    if (shouldNotify(to)) {
      CharismaNotificationHeader header = getHeader(to);
      NotificationTemplateData data = createTemplateData(to, null);
      String sendJobId = createSendJobId(header);
      NotificationTemplateRenderer renderer = getRenderer(to);
      RendererSendNotificationJob sendJob = new RendererSendNotificationJob(sendJobId, null, from, to, getIssue(), header, reason, data, renderer);
      ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(sendJob);
    }
  }

  /**
   * The id is recipient, header alias, suffix and sender joined by colons; with the default empty
   * suffix and no sender it reads like R:H::, so two jobs differing only in those parts get
   * distinct ids.
   */
  private String createSendJobId(CharismaNotificationHeader header) {
    String recepientId = to.toIdString();
    String senderId = !EntityOperations.equals(from, null) ? from.toIdString() : "";
    String headerId = header.getAlias();
    String instantJobId = getSuffix();
    return recepientId + ":" + headerId + ":" + instantJobId + ":" + senderId;
  }

  public CharismaNotificationHeader getHeader(Entity recepient) {
    return CharismaNotificationHeader.SIMPLE;
  }

  protected String getSuffix() {
    return "";
  }

  public boolean shouldNotify(Entity recepient) {
    // Banned users are never notified.
    return !((UserImpl) DnqUtils.getPersistentClassInstance(recepient, "User")).isBanned(recepient);
  }

  protected void extendTemplateData(FreemarkerData data) {
  }

  protected Entity getIssue() {
    return null;
  }

  /**
   * The rule argument is ignored here; extendTemplateData runs after to, from and header are set,
   * so subclasses add their keys last.
   */
  public NotificationTemplateData createTemplateData(Entity recepient, Entity rule) {
    FreemarkerData data = new FreemarkerData();
    data.set("to", recepient);
    data.set("from", from);
    data.set("header", getHeader(recepient).getValue());
    extendTemplateData(data);
    return data;
  }
}
