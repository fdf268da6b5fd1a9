/*
 * Acts for the issueVote rule. The current user, taken from CurrentUserResidence rather than from
 * the issue, auto-watches the voted issue "i" unless they are its reporter or assignee.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_issueVote_Then implements Then {

  Rule rule;

  public AutoWatch_issueVote_Then(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }
  
  
  public void run(Map<String, Object> facts, WorkingMemory session) {
    Entity updatedBy = CurrentUserResidence.getResident();
    // Unlike the update rule, this consults no profile flag, so every vote by someone who is
    // neither reporter nor assignee adds a watch.
    if (!(EntityOperations.equals(updatedBy, AssociationSemantics.getToOne(DnqUtils.<Entity>cast(facts.get("i"), "Issue"), "reporter"))) && !(EntityOperations.equals(updatedBy, AssociationSemantics.getToOne(DnqUtils.<Entity>cast(facts.get("i"), "Issue"), "assignee")))) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(updatedBy, "User")).autoWatchIssue(DnqUtils.<Entity>cast(facts.get("i"), "Issue"), updatedBy);
      // Commits the watch change immediately inside the current transient session.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }
  
}
