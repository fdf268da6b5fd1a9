/*
 * Template data for a change in an issue's vote count, storing the count and the unvote flag in
 * the root map. Each merge flips uncancelledChange, and isActualFor returns that flag for every
 * user. The data is current again after two merges.
 */
package jetbrains.youtrack.notifications.model;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * FreemarkerData based on the voted issue, used when issue votes changed
 */
public class FreemarkerVotedIssueData extends FreemarkerIssueBasedData {


    private final int votes;
    private boolean unvote;

    private final String id;
    private boolean uncancelledChange = true;

    public FreemarkerVotedIssueData(Entity votedIssue, int votes, boolean unvote) {
      // The same issue serves as both the context issue and the issue shown to templates.
      super(votedIssue, votedIssue);
      this.votes = votes;
      this.unvote = unvote;
      this.id = ((IssueImpl) DnqUtils.getPersistentClassInstance(votedIssue, "Issue")).getId(votedIssue);
      set(VOTES_REFERENCE, votes);
      set(UNVOTE_REFERENCE, unvote);
    }

    public String toString() {
      return "[" + id + " votes: " + votes + "]";
    }

    public boolean isActualFor(Entity user) {
        return uncancelledChange;
    }

    @Override
    public void merge(NotificationTemplateData oldData) {
      uncancelledChange = !uncancelledChange;
    }
}
