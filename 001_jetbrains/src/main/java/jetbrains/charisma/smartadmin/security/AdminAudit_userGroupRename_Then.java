/*
 * Logs a user group's rename as its old name followed by its new name, taking the group from the
 * fact stored under "userGroup".
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_userGroupRename_Then implements Then {

  Rule rule;

  public AdminAudit_userGroupRename_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // Both reads pass the localized all-users group name as their default, so that name appears on
    // either side when the property yields no value. The old value comes from getOldValue, which
    // reads the name as it was before the pending change.
    SecurityLog.info(
      "renamed userGroup " + (String) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) (TransientEntity) DnqUtils.cast(namedFacts.get("userGroup"), "UserGroup")), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) + " to " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("userGroup"), "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
  }

  public Rule getRule() {
    return rule;
  }
}
