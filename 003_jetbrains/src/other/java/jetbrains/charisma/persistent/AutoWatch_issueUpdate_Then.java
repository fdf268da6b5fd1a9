/*
 * Acts for the issueUpdate rule. The user stored as updatedBy on the matched issue "i" is set to
 * auto-watch it, on three conditions: their profile enables autoWatchNotOnlyCommentsAndVotes, and
 * they are neither the reporter nor the assignee. The session is then committed partway through.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_issueUpdate_Then implements Then {

  Rule rule;

  public AutoWatch_issueUpdate_Then(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }
  
  
  public void run(Map<String, Object> facts, WorkingMemory session) {
    Entity updatedBy = AssociationSemantics.getToOne(DnqUtils.<Entity>cast(facts.get("i"), "Issue"), "updatedBy");
    // All three conditions must hold. For example, a reporter who updates their own issue is never
    // added as a watcher, whatever the profile flag says.
    if (((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(updatedBy, "profile"), "autoWatchNotOnlyCommentsAndVotes", Boolean.class, null)) && !(EntityOperations.equals(updatedBy, AssociationSemantics.getToOne(DnqUtils.<Entity>cast(facts.get("i"), "Issue"), "reporter"))) && !(EntityOperations.equals(updatedBy, AssociationSemantics.getToOne(DnqUtils.<Entity>cast(facts.get("i"), "Issue"), "assignee")))) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(updatedBy, "User")).autoWatchIssue(DnqUtils.<Entity>cast(facts.get("i"), "Issue"), updatedBy);
      // Persists the watch change at once within the current transient session, instead of waiting
      // for the outer commit.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }
  
}
