/*
 * Notifies watchers of a newly created issue, using the new-issue rule type. The constructor
 * credits the change to the history updater of the new version. When the issue is unresolved, it
 * also remembers the issue's assignee. getHeader and getRenderer then give that assignee the
 * assigned-issue header and the unresolved-issue renderer, while every other recipient gets the
 * created-issue pair.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;

public class IssueCreatedCustomNotificationAnalyzerJob extends CustomNotificationAnalyzerJob {
  private static final String JOB_HEADER = "CR_IS";
  /**
   * Stays false for an issue that is already resolved when created. In that case nobody, including
   * the assignee, gets the assigned-issue variant.
   */
  private boolean shouldResolve;
  private Entity assignee;

  public IssueCreatedCustomNotificationAnalyzerJob(Entity issue) {
    super(issue);

    changesAuthor = ((IssueImpl) DnqUtils.getPersistentClassInstance(v1, "Issue")).getHistoryUpdatedBy(v1);

    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(v1, "Issue")).isResolved(v1)) {
      shouldResolve = true;
      assignee = IssueAssigneeService.getAssignee(v1);
    }
  }

  @Override
  public void execute() throws Throwable {
    _Txn.run(new _FunctionTypes._void_P0_E1<Throwable>() {
      public void invoke() throws Throwable {
        execute(RuleType.NOTIFY_ON_NEW_ISSUE);
      }
    });
  }

  @Override
  public final CharismaNotificationHeader getHeader(Entity recepient) {
    // This uses the same condition as getRenderer; keep the two in step so the header matches the
    // template that is rendered.
    if (shouldResolve && EntityOperations.equals(recepient, assignee)) {
      return CharismaNotificationHeader.ASSIGNED_ISSUE;
    }
    return CharismaNotificationHeader.CREATED_ISSUE;
  }

  @Override
  public final NotificationTemplateRenderer getRenderer(Entity recepient) {
    if (shouldResolve && EntityOperations.equals(recepient, assignee)) {
      return (FreemarkerTemplateRenderer) ServiceLocator.getBean("unresolvedIssueRenderer");
    }
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("createdIssueRenderer");
  }

  @Override
  public NotifiableChangeType getChangeType() {
    return NotifiableChangeType.ISSUE;
  }

  @Override
  public String getJobHeader() {
    return JOB_HEADER;
  }
}
