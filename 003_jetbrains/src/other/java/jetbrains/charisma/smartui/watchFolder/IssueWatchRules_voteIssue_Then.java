/*
 * Action of the voteIssue rule. When notifications are enabled, it queues an analysis job for the
 * issue bound as "i", together with the current user as the voter, and the job runs later on the
 * notification analyzer's thread.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueWatchRules_voteIssue_Then implements Then {
  Rule rule;

  public IssueWatchRules_voteIssue_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    if (WatchRuleImpl.isNotificationEnabled()) {
      // The voter is read here, on the thread that fired the rule, not inside the queued job.
      Entity voter = CurrentUserResidence.getResident();
      NotificationAnalyzerJobProcessor.getInstance().queue(new VoteChangedNotificationAnalyzerJob(DnqUtils.cast(namedFacts.get("i"), "Issue"), voter));
    }
  }

  public Rule getRule() {
    return rule;
  }
}
