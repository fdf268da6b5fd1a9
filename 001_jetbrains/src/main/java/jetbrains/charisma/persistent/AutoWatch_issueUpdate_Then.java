/*
 * Makes an issue's last updater watch that issue after an update, run as the action of a business
 * rule that supplies the issue under the fact name "i". The updater is subscribed only when three
 * checks all pass: they are not the issue's reporter, their profile has
 * autoWatchNotOnlyCommentsAndVotes set, and they are not already among the issue's assignees. The
 * current transient session is then committed as an intermediate step.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_issueUpdate_Then implements Then {
  Rule rule;

  public AutoWatch_issueUpdate_Then(final Rule rule) {
    this.rule = rule;
  }

  public void run(final Map<String, Object> namedFacts, final WorkingMemory workingMemory) {
    // Each use re-reads the "i" fact and casts it to an Issue entity; the updater is read once and
    // reused.
    Entity updatedBy = AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("i"), "Issue"), "updatedBy");
    if (!(EntityOperations.equals(updatedBy, AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("i"), "Issue"), "reporter")))) {
      // Auto-watching on updates is opt-in through this profile flag.
      if (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(updatedBy, "profile"), "autoWatchNotOnlyCommentsAndVotes", Boolean.class, null)) {
        if (!(QueryOperations.contains(IssueAssigneeService.getIssueAssignees(DnqUtils.cast(namedFacts.get("i"), "Issue")), updatedBy))) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(updatedBy, "User")).watchIssue(DnqUtils.cast(namedFacts.get("i"), "Issue"), updatedBy);
        }
      }
    }
    // The commit runs on every path, including when no watch was added.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  public Rule getRule() {
    return rule;
  }
}
