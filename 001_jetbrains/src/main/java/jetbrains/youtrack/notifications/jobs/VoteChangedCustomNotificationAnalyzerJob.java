/*
 * Notifies watchers that an issue's votes changed. The constructor records the voter as change
 * author, whether the vote was withdrawn, and the vote count. execute runs the inherited rule
 * processing in a transaction with the vote rule type. Header and renderer are the same for every
 * recipient.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerVotedIssueData;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

public class VoteChangedCustomNotificationAnalyzerJob extends CustomNotificationAnalyzerJob {
  private static final String JOB_HEADER = "VT_IS";
  private boolean unvote;
  private int votes;

  public VoteChangedCustomNotificationAnalyzerJob(Entity issue, Entity voter) {
    super(issue);
    this.changesAuthor = voter;
    // The voter is no longer among the issue's voters after an unvote, so absence means the vote
    // was withdrawn.
    unvote = !QueryOperations.contains(AssociationSemantics.getToMany(nonHistoricalIssue, "voters"), voter);
    // Read once at construction, so the template shows the count from that moment, not from when
    // the job runs.
    votes = PrimitiveAssociationSemantics.get(nonHistoricalIssue, "votes", Integer.class, null);
  }

  public void execute() throws Throwable {
    _Txn.run(new _FunctionTypes._void_P0_E1<Throwable>() {
      public void invoke() throws Throwable {
        VoteChangedCustomNotificationAnalyzerJob.this.execute(RuleType.NOTIFY_ON_VOTE);
      }
    });
  }

  @Override
  public final CharismaNotificationHeader getHeader(Entity to) {
    return CharismaNotificationHeader.ISSUE_VOTE;
  }

  @Override
  public final NotificationTemplateRenderer getRenderer(Entity recepient) {
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("votedIssueRenderer");
  }

  @Override
  public NotifiableChangeType getChangeType() {
    return NotifiableChangeType.VOTES;
  }

  @Override
  protected NotificationTemplateData createSpecificTemplateData() {
    // Template data carries the live issue, that stored count and the unvote flag.
    return new FreemarkerVotedIssueData(nonHistoricalIssue, votes, unvote);
  }

  @Override
  public String getJobHeader() {
    return JOB_HEADER;
  }

}
