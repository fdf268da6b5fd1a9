/*
 * Analyzes a posted comment and notifies the users whose comment-post watch rules match. The
 * constructor passes the comment's issue up to the base class, so the base class works with that
 * issue's versions. The comment supplies the template data, the per-entity part of ids and log
 * lines, and the final access check.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerCommentBasedData;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

public class CommentPostedCustomNotificationAnalyzerJob extends CustomNotificationAnalyzerJob {
  private static final String JOB_HEADER = "PS_CM";

  protected Entity comment;

  public CommentPostedCustomNotificationAnalyzerJob(Entity comment) {
    // The job is keyed on the comment's issue, not on the comment; getAnalyzedEntityId switches
    // the per-entity part of ids to the comment.
    super(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment));
    this.comment = comment;

    // The user who last updated the comment, or its author if nobody did
    Entity updatedBy = AssociationSemantics.getToOne(comment, "updatedBy");
    this.changesAuthor = (EntityOperations.equals(updatedBy, null) ? AssociationSemantics.<Entity>getToOne(comment, "author") : updatedBy);
  }

  @Override
  public void execute() throws Throwable {
    _Txn.run(new _FunctionTypes._void_P0_E1<Throwable>() {
      public void invoke() throws Throwable {
        // Rule evaluation, and every entity read it triggers, runs inside _Txn.run.
        execute(RuleType.NOTIFY_ON_COMMENT_POST);
      }
    });
  }

  @Override
  public final NotificationTemplateRenderer getRenderer(Entity recepient) {
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("commentedIssueRenderer");
  }

  @Override
  public final CharismaNotificationHeader getHeader(Entity to) {
    return CharismaNotificationHeader.COMMENTED_ISSUE;
  }

  @Override
  protected NotificationTemplateData createSpecificTemplateData() {
    // Passing false marks the data as a new post; the edit subclass passes true.
    return new FreemarkerCommentBasedData(comment, false);
  }

  @Override
  protected boolean reallyShouldNotify(Entity to, Entity rule) {
    // Both checks must pass: the recipient needs READ access to the comment, and the comment must
    // still be in the issue's comments collection, so a comment no longer attached when the job
    // runs produces no message.
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(to, OperationImpl.READ.get(), comment) && QueryOperations.contains(AssociationSemantics.getToMany(nonHistoricalIssue, "comments"), comment);
  }

  @Override
  protected String getAnalyzedEntityId() {
    // Using the comment's id keeps send-job ids distinct for two comments on the same issue.
    return comment.toIdString();
  }

  @Override
  public NotifiableChangeType getChangeType() {
    return NotifiableChangeType.COMMENT;
  }

  @Override
  public String getJobHeader() {
    return JOB_HEADER;
  }
}
