/*
 * Sends an instant notice about an issue, from the user who touched it to the issue's reporter. It
 * sets a fixed reason, uses the issue's readable id as the suffix and puts the issue itself in the
 * template data.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerData;

public class IssueTouchedCustomNotificationInstantJob extends NotificationInstantJob {
  private Entity issue;

  public IssueTouchedCustomNotificationInstantJob(Entity issue, Entity toucher) {
    // The recipient is the reporter at construction time; a reporter changed later is not picked
    // up by this job.
    super(toucher, AssociationSemantics.<Entity>getToOne(issue, "reporter"));
    this.issue = issue;
    // Replaces the reason field inherited from the base class with a text specific to reporters.
    this.reason = new Reason("you are the reporter of issue");
  }

  @Override
  public final CharismaNotificationHeader getHeader(Entity to) {
    return CharismaNotificationHeader.ISSUE_NOTICE;
  }

  @Override
  protected String getSuffix() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  @Override
  public NotificationTemplateRenderer getRenderer(Entity recepient) {
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("noticedIssueRenderer");
  }

  @Override
  protected void extendTemplateData(FreemarkerData data) {
    data.set("issue", issue);
  }

  @Override
  protected Entity getIssue() {
    return issue;
  }
}
