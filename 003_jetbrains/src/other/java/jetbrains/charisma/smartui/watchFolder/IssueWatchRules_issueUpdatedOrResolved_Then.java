/*
 * Action of the issueUpdatedOrResolved rule: it queues an
 * IssueUpdatedOrResolvedNotificationAnalyzerJob for the issue bound under i.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueWatchRules_issueUpdatedOrResolved_Then implements Then {
    Rule rule;

    public IssueWatchRules_issueUpdatedOrResolved_Then(Rule rule) {
        this.rule = rule;
    }

    public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
        // When notifications are off, nothing is queued.
        if (WatchRuleImpl.isNotificationEnabled()) {
            // Creating the job here reads the previous assignee right away, before the processor
            // runs the job.
            NotificationAnalyzerJobProcessor.getInstance().queue(new IssueUpdatedOrResolvedNotificationAnalyzerJob(DnqUtils.cast(namedFacts.get("i"), "Issue")));
        }
    }

    public Rule getRule() {
        return rule;
    }

}
