/*
 * Writes a security-log line when a role's name changes, quoting its name before and after the
 * change. The rule engine calls run with the matched facts, and the entity stored under the key
 * "role" is read twice: once for its previous name and once for its current one.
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

public class AdminAudit_roleRename_Then implements Then {

  Rule rule;

  public AdminAudit_roleRename_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // Each read passes "<no role>" as its default, so that text takes the place of a name that has
    // no value.
    SecurityLog.info(
      "renamed role " + (String) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) (TransientEntity) DnqUtils.cast(namedFacts.get("role"), "Role")), "name", String.class, "<no role>") + " to " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("role"), "Role"), "name", String.class, "<no role>"));
  }

  public Rule getRule() {
    return rule;
  }
}
