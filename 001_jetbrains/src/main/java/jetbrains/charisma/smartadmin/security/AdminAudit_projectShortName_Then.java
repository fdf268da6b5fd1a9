/*
 * Acts as a business-rule action that logs a change to a project's short name, showing the old
 * value from the transaction and the current one. For example, project "Alpha" changed from "AL"
 * to "AP" logs "changed project Alpha short name from AL to AP".
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_projectShortName_Then implements Then {

  /**
   * The owning rule, stored by the constructor and exposed through getRule.
   */
  Rule rule;

  public AdminAudit_projectShortName_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // Both short-name reads default to null, so a missing old or new value prints as "null". The
    // name falls back to "<noname>".
    SecurityLog.info("changed project " + PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "name", String.class, "<noname>") + " short name from " + PrimitiveAssociationSemantics.getOldValue((TransientEntity) DnqUtils.cast(namedFacts.get("project"), "Project"), "shortName", String.class, null) + " to " + PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "shortName", String.class, null));
  }

  public Rule getRule() {
    return rule;
  }

}
