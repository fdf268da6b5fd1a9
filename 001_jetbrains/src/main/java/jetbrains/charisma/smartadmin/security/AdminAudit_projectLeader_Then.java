/*
 * Acts as a business-rule action: when its rule fires, it writes a security log line naming the
 * "project" fact and the login of that project's current leader. Reading the leader after the
 * change means the logged login is the new one.
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_projectLeader_Then implements Then {

  /**
   * The owning rule, set once at construction and returned unchanged by getRule.
   */
  Rule rule;

  public AdminAudit_projectLeader_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The "project" fact is cast to Project twice, once for the name and once to reach the leader.
    // A missing name logs "<noname>", and a missing leader logs "<no user>".
    SecurityLog.info("changed user to notify about unassigned issues in project " + PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "name", String.class, "<noname>") + "  to " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("project"), "Project"), "leader"), "login", String.class, "<no user>"));
  }

  public Rule getRule() {
    return rule;
  }

}
