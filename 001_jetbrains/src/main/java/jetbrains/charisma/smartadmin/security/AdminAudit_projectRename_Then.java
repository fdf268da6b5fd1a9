/*
 * Acts as a business-rule action that logs a project rename, taking the old name from the
 * transaction's change record and the new name from the current value. For example, a project
 * renamed from "Alpha" to "Beta" with short name "AL" logs "renamed project Alpha (AL) to Beta".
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

public class AdminAudit_projectRename_Then implements Then {

  /**
   * The owning rule, passed in by the constructor and returned by getRule.
   */
  Rule rule;

  public AdminAudit_projectRename_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // getOldValue needs a TransientEntity, hence the cast. The short name is read with a null
    // default, so a project without one appears as "(null)".
    SecurityLog.info("renamed project " + PrimitiveAssociationSemantics.getOldValue((TransientEntity) DnqUtils.cast(namedFacts.get("project"), "Project"), "name", String.class, "<noname>") + " (" + PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "shortName", String.class, null) + ") to " + PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "name", String.class, "<noname>"));
  }

  public Rule getRule() {
    return rule;
  }

}
