/*
 * Logs whether a user group's addNewUser flag is now on or off, together with the group's name.
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_userGroup_Then implements Then {

  Rule rule;

  public AdminAudit_userGroup_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The flag is read with a null default and unboxed with booleanValue, so this assumes the
    // property holds a value. True gives "enabled" and false gives "disabled". The group name
    // falls back to the localized all-users group name.
    SecurityLog.info(((((Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("userGroup"), "UserGroup"), "addNewUser", Boolean.class, null)).booleanValue()) ?
      "enabled" :
      "disabled"
    ) + " 'add newly registered users to this group' for group " + (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("userGroup"), "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
  }

  public Rule getRule() {
    return rule;
  }
}
