/*
 * Decides how an issue edit is announced to watchers. The constructor compares the previous and
 * next issue states once. It stores whether the issue was just resolved, whether a
 * still-unresolved issue got a new non-null assignee, and whether the edit counts as creation.
 * execute runs the inherited rule processing in a transaction, and the overrides below answer per
 * rule or recipient from those flags and the computed IssueChange.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerIssueChangeData;
import jetbrains.youtrack.notifications.model.IssueChange;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

import org.joda.time.Duration;
import org.joda.time.Period;

public class IssueUpdatedCustomNotificationAnalyzerJob extends CustomNotificationAnalyzerJob {
  /**
   * Edits made within this window after creation still count as creating the issue; see
   * isNewIssue.
   */
  private static final Duration CHANGES_ACCUMULATION_DELAY = DateTimeOperations.toDuration(Period.seconds(60));
  private static final String JOB_HEADER = "UP_IS";
  private boolean justResolved;
  /**
   * True only when the issue is still unresolved and its assignee changed to a non-null user;
   * assignee then holds that user, who alone gets the assignment header and renderer.
   */
  private boolean shouldResovle;
  private Entity assignee;
  private IssueChange issueChange;
  protected boolean isNewIssue;

  public IssueUpdatedCustomNotificationAnalyzerJob(Entity issue) {
    super(issue);
    // init reads the inherited issue fields, so it must run after the super call.
    init();
  }

  public IssueUpdatedCustomNotificationAnalyzerJob(Entity nonHistorical, Entity next, Entity prev) {
    super(next, nonHistorical, next, prev);
    init();
  }

  private void init() {
    issueChange = new IssueChange(nonHistoricalIssue, prevIssue, nextIssue);
    // The updater recorded on the next state's history entry is taken as the author of this
    // change.
    changesAuthor = ((IssueImpl) DnqUtils.getPersistentClassInstance(nextIssue, "Issue")).getHistoryUpdatedBy(nextIssue);
    shouldResovle = false;
    boolean stillUnresovled = !((IssueImpl) DnqUtils.getPersistentClassInstance(nextIssue, "Issue")).isResolved(nextIssue);
    // Just resolved means unresolved before and resolved now; an issue that was already resolved
    // keeps this false.
    justResolved = !((IssueImpl) DnqUtils.getPersistentClassInstance(prevIssue, "Issue")).isResolved(prevIssue) && !stillUnresovled;

    if (stillUnresovled) {
      Entity assignee = IssueAssigneeService.getAssignee(nextIssue);
      // Clearing the assignee or keeping the same one does not trigger the assignment notice.
      if (!EntityOperations.equals(assignee, null) && !EntityOperations.equals(assignee, IssueAssigneeService.getAssignee(prevIssue))) { // assignee was changed now
        shouldResovle = true;
        this.assignee = assignee;
      }
    }

    // New when there is no next state, the issue is a draft, or it was updated less than 60
    // seconds after creation: updated 45 s after creation gives 45 - 60 = -15 s, below zero, so
    // new; updated 90 s after gives 30 s, so an update.
    isNewIssue = EntityOperations.equals(nextIssue, null) ||
        ((IssueImpl) DnqUtils.getPersistentClassInstance(nextIssue, "Issue")).isDraft(nextIssue) ||
        DateTimeOperations.convert(DateTimeArithmetics.minus(DateTimeArithmetics.minus((Long) PrimitiveAssociationSemantics.get(nextIssue, "updated", null), (Long) PrimitiveAssociationSemantics.get(nextIssue, "created", null)), CHANGES_ACCUMULATION_DELAY)) < 0L;
  }

  /**
   * The rule type is fixed by isNewIssue, which was computed at construction.
   */
  public void execute() throws Throwable {
    _Txn.run(new _FunctionTypes._void_P0_E1<Throwable>() {
      public void invoke() throws Throwable {
        if (isNewIssue) {
          IssueUpdatedCustomNotificationAnalyzerJob.this.execute(RuleType.NOTIFY_ON_NEW_ISSUE);
        } else {
          IssueUpdatedCustomNotificationAnalyzerJob.this.execute(RuleType.NOTIFY_ON_ISSUE_UPDATE_OR_RESOLVE);
        }
      }
    });
  }

  public final NotificationTemplateRenderer getRenderer(Entity recepient) {
    // The new assignee is checked first, then new issues, then everyone else; unlike getHeader
    // there is no separate resolved case.
    if (shouldResovle && EntityOperations.equals(recepient, assignee))
      return (FreemarkerTemplateRenderer) ServiceLocator.getBean("unresolvedIssueRenderer");
    else if (isNewIssue)
      return (FreemarkerTemplateRenderer) ServiceLocator.getBean("createdIssueRenderer");
    else
      return (FreemarkerTemplateRenderer) ServiceLocator.getBean("updatedIssueRenderer");
  }

  @Override
  protected NotificationTemplateData createSpecificTemplateData() {
    return new FreemarkerIssueChangeData(nonHistoricalIssue, issueChange);
  }

  public final CharismaNotificationHeader getHeader(Entity recepient) {
    // Same priority as getRenderer, with the resolved header placed before the plain update; a new
    // assignee on a new issue still gets the assignment header.
    if (shouldResovle && EntityOperations.equals(recepient, assignee))
      return CharismaNotificationHeader.ASSIGNED_ISSUE;
    else if (isNewIssue)
      return CharismaNotificationHeader.CREATED_ISSUE;
    else if (justResolved)
      return CharismaNotificationHeader.RESOLVED_ISSUE;
    else
      return CharismaNotificationHeader.UPDATED_ISSUE;
  }

  protected boolean ruleMatches(Entity rule, RuleType ruleType) {
    int mask = PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null);
    // The mask must pass the running rule type, and unless the issue was just resolved it must
    // also pass NOTIFY_ON_ISSUE_UPDATE, so a just-resolved issue also reaches rules without that
    // bit.
    return (RuleType.NOTIFY_ON_ISSUE_UPDATE.is(mask) || justResolved) && ruleType.is(mask);
  }

  /**
   * Recipients who cannot see any part of the change are skipped even when a rule matched.
   */
  protected boolean reallyShouldNotify(Entity to, Entity rule) {
    return issueChange.hasVisibleChangesFor(to);
  }

  public NotifiableChangeType getChangeType() {
    return NotifiableChangeType.ISSUE;
  }

  public String getJobHeader() {
    return JOB_HEADER;
  }
}
