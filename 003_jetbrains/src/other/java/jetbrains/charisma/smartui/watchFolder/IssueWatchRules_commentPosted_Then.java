/*
 * Action of the commentPosted rule: it takes the comment bound under c by the matching condition
 * and queues a CommentPostedNotificationAnalyzerJob for it.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueWatchRules_commentPosted_Then implements Then {
    Rule rule;

    public IssueWatchRules_commentPosted_Then(Rule rule) {
        this.rule = rule;
    }

    public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
        // Nothing is queued while WatchRuleImpl.isNotificationEnabled returns false.
        if (WatchRuleImpl.isNotificationEnabled()) {
            NotificationAnalyzerJobProcessor.getInstance().queue(new CommentPostedNotificationAnalyzerJob(DnqUtils.cast(namedFacts.get("c"), "IssueComment")));
        }
    }

    public Rule getRule() {
        return rule;
    }

}
