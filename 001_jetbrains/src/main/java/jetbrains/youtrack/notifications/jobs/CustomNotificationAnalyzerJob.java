/*
 * Base for jobs that analyze an issue change and turn each matching rule and recipient into a
 * queued send job. notify first filters the recipient with shouldNotify and the subclass hook
 * reallyShouldNotify. It then builds the template data in three layers, derives a send-job id,
 * picks the renderer and header, logs the job and hands it to the notification job processor.
 * Subclasses supply the header, renderer, change type and job header, and most set changesAuthor
 * in their own constructor.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;
import jetbrains.youtrack.notifications.sending.RendererSendNotificationJob;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerIssueChangeData;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

import org.jetbrains.annotations.NotNull;

public abstract class CustomNotificationAnalyzerJob extends NotificationAnalyzerJob implements GenerateSendJob {
  /**
   * The user credited with the change, assigned by subclass constructors after this constructor
   * returns. If it stays null, the sender part of the send-job id is empty.
   */
  protected Entity changesAuthor;
  /**
   * The issue before and after the change, as v0 and v1.
   */
  protected final Entity prevIssue = v0;
  protected final Entity nextIssue = v1;

  /**
   * Filled on the first call to getLogPresentation and reused after that.
   */
  private String logPresentation = null;
  /**
   * Field initializers run after the parent constructor returns, so this reads v0 and v1 as that
   * constructor left them. For example, versions 3 and 4 give "3->4", and a missing previous
   * version gives "-1->4".
   */
  private String changeDescription = createChangeDescription();

  public CustomNotificationAnalyzerJob(@NotNull Object id, Entity nonHistorical, Entity nextIssue, Entity prevIssue) {
    super(id, nonHistorical, nextIssue, prevIssue);
  }

  public CustomNotificationAnalyzerJob(@NotNull Entity issue) {
    // The id and the next-issue argument are both the issue reloaded through its persistent id.
    // The non-historical argument is the issue as given, and the previous-issue argument is its
    // previous version.
    this(DnqUtils.fromPersistentId(DnqUtils.toPersistentId(issue)), issue, DnqUtils.fromPersistentId(DnqUtils.toPersistentId(issue)), EntityOperations.getPreviousVersion(issue));
  }


  @Override
  protected final void notify(Entity recepient, Entity rule, Reason reason) {
    // shouldNotify is checked first, so a banned user is rejected before the subclass check runs.
    if (!shouldNotify(recepient) || !reallyShouldNotify(recepient, rule)) {
      return;
    }

    NotificationTemplateData data = createTemplateData(recepient, rule);

    String sendJobId = createSendJobId(recepient);
    NotificationTemplateRenderer renderer = getRenderer(recepient);

    RendererSendNotificationJob sendJob = new RendererSendNotificationJob(sendJobId, getId(), changesAuthor, recepient, nonHistoricalIssue, getHeader(recepient), reason, data, renderer);

    notificationLog.info(
        getLogPresentation() +
            " created " + sendJob.getLogPresentation() + " to " +
            PrimitiveAssociationSemantics.<String>get(recepient, "login", String.class, "<no user>") +
            " because of \"" + PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(rule, "watchFolder"), "name", String.class, "<noname>") + "\"");

    ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queueIn(sendJob);
  }

  @Override
  public NotificationTemplateData createTemplateData(Entity recepient, Entity rule) {
    // The order matters: subclass data first, then the shared to, from and header keys, then the
    // rule-specific extras. Because of this order, extendTemplateData can overwrite a shared key.
    NotificationTemplateData data = createSpecificTemplateData();
    fillStandartTemplateData(data, recepient);
    extendTemplateData(data, rule);
    return data;
  }

  protected NotificationTemplateData createSpecificTemplateData() {
    return new FreemarkerIssueChangeData(nonHistoricalIssue, v0, v1);
  }

  private void fillStandartTemplateData(NotificationTemplateData data, Entity recepient) {
    data.set("to", recepient);
    data.set("from", changesAuthor);
    // The header is chosen per recipient, so a subclass whose header depends on the recipient puts
    // the matching value in the template.
    data.set("header", this.getHeader(recepient).getValue());
  }

  @Override
  public boolean shouldNotify(Entity recepient) {
    // A banned recipient gets nothing, even when they are the author of the change.
    boolean isBanned = ((UserImpl) DnqUtils.getPersistentClassInstance(recepient, "User")).isBanned(recepient);
    if (isBanned) {
      return false;
    }
    if (EntityOperations.equals(recepient, changesAuthor)) {
      // The author is notified of their own change only through their profile's
      // notifyMeOnMychanges flag; every other non-banned user passes.
      return PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.<Entity>getToOne(recepient, "profile"), "notifyMeOnMychanges", Boolean.class, null);
    } else {
      return true;
    }
  }

  protected boolean reallyShouldNotify(Entity to, Entity rule) {
    return true;
  }

  protected void extendTemplateData(NotificationTemplateData data, Entity rule) {
    // subclasses may add their own template data
  }

  @Override
  public abstract CharismaNotificationHeader getHeader(Entity recepient);

  public abstract NotifiableChangeType getChangeType();

  public abstract String getJobHeader();

  @Override
  public abstract NotificationTemplateRenderer getRenderer(Entity recepient);

  protected String getAnalyzedEntityId() {
    return nonHistoricalIssue.toIdString();
  }

  private String createSendJobId(Entity recepient) {
    String recepientId = recepient.getId().toString();
    String senderId = (!EntityOperations.equals(changesAuthor, null) ? changesAuthor.toIdString() : "");
    String changeId = getChangeType().getId();
    String analyzedEntityId = getAnalyzedEntityId();
    String issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).getId(nonHistoricalIssue);
    // For example, recipient id 1-7 with no author gives "SJ:<change id>:<issue id>:<analyzed
    // id>::1-7", with an empty sender part.
    return "SJ:" + changeId + ":" + issueId + ":" + analyzedEntityId + ":" + senderId + ":" + recepientId;
  }

  @Override
  public String getLogPresentation() {
    if (logPresentation == null) {
      String jobHeader = getJobHeader();
      String issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).getId(nonHistoricalIssue);
      String analyzedEntityId = getAnalyzedEntityId();
      // A posted comment, for instance, gives "[AJ:PS_CM:<issue id>:<comment id>:3->4]".
      logPresentation = "[AJ:" + jobHeader + ":" + issueId + ":" + analyzedEntityId + ":" + changeDescription + "]";
    }
    return logPresentation;
  }

  private String createChangeDescription() {
    int beforeVersion = (EntityOperations.equals(v0, null) ? -1 : v0.getVersion());
    int afterVersion = (EntityOperations.equals(v1, null) ? -1 : v1.getVersion());
    return beforeVersion + "->" + afterVersion;
  }
}
